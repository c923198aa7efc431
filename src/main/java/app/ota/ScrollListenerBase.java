package app.ota;

// Base of the nested-scroll callback contracts.
public interface ScrollListenerBase {
}
