/*
 * Sets a dropdown theme on a ThemedSpinnerAdapter only when it differs from the adapter's current
 * theme.
 */
package app.ota;

import android.content.res.Resources;
import android.widget.ThemedSpinnerAdapter;

import java.util.Objects;

public abstract class SpinnerThemeHelper {
    public static void applyDropDownTheme(ThemedSpinnerAdapter adapter, Resources.Theme theme) {
        // Objects.equals treats two null themes as equal, so a null theme is set only when the
        // current theme is non-null.
        if (!Objects.equals(adapter.getDropDownViewTheme(), theme)) {
            adapter.setDropDownViewTheme(theme);
        }
    }
}
