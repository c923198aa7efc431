package app.ota;

// The native error screens.
public enum ErrorKind { NETWORK, TLS, PROXY, TAMPER }
