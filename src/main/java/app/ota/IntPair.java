/*
 * Mutable pair of two int fields, both starting at zero, with no behaviour.
 */
package app.ota;

public final class IntPair {
    public int first;
    public int second;
}
