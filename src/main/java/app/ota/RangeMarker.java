package app.ota;

// Marks iterators over a number range.
public interface RangeMarker {
}
