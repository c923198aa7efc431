package app.ota;

// A callback that the asset handler runs for a bridge endpoint.
public interface WebResolverCallback {
    UnitValue invoke();
}
