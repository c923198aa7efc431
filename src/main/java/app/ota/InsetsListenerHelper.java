/*
 * Each insets dispatch to the view goes through the listener, and the view receives the insets
 * that the listener returns.
 */
package app.ota;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class InsetsListenerHelper {
    public static void setInsetsListener(View view, WindowInsetsListener listener) {
        ViewCompat.setOnApplyWindowInsetsListener(view,
                (v, insets) -> listener.applyInsets(v, new WindowInsetsData(insets)).compat.insets);
    }
}
