/*
 * Asks AndroidX to dispatch window insets to a view again.
 */
package app.ota;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewCompatUtils {
    public static void requestApplyInsets(View view) {
        ViewCompat.requestApplyInsets(view);
    }
}
