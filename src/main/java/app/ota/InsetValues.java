/*
 * Holds four inset sizes as CompatWindowInsets.getInsets reads them from androidx Insets; the of
 * method builds the same object as the constructor, with sides in left, top, right, bottom order.
 */
package app.ota;

// Left, top, right and bottom insets in pixels.
public final class InsetValues {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public InsetValues(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static InsetValues of(int left, int top, int right, int bottom) {
        return new InsetValues(left, top, right, bottom);
    }
}
