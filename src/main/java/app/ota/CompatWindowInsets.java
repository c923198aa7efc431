/*
 * Wraps platform insets as androidx WindowInsetsCompat, converted against a view, and reads the
 * insets of a type mask as plain pixel values.
 */
package app.ota;

import android.view.View;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

// androidx.core's WindowInsetsCompat, with insets by type mask as InsetValues.
public final class CompatWindowInsets {
    public final WindowInsetsCompat insets;

    public CompatWindowInsets(WindowInsetsCompat insets) {
        this.insets = insets;
    }

    public static CompatWindowInsets toCompat(WindowInsets insets, View view) {
        return new CompatWindowInsets(WindowInsetsCompat.toWindowInsetsCompat(insets, view));
    }

    /**
     * typeMask is a WindowInsetsCompat.Type bitmask; when it names several types, the insets of
     * all of them are read together.
     */
    public InsetValues getInsets(int typeMask) {
        Insets i = insets.getInsets(typeMask);
        return new InsetValues(i.left, i.top, i.right, i.bottom);
    }
}
