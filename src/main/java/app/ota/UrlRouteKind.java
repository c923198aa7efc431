package app.ota;

// Where a navigation goes; ShellChromeClient switches on the ordinals in this order.
public enum UrlRouteKind { IN_APP, EXTERNAL_HTTP, EXTERNAL_HTTPS, PAYMENT, BLOCKED_EXTERNAL_SCHEME }
