package app.ota;

// Marker for listeners that are tied to a settings source.
public interface SourceListener {
}
