/*
 * Final IndexedBase subclass that only passes its int to the superclass.
 */
package app.ota;

public final class IndexedBase2 extends IndexedBase {
    public IndexedBase2(int i) {
        super(i);
    }
}
