package app.ota;

// Called when a ListenerHolder's owner reports a change.
public interface ListenerCallback {
}
