/*
 * Passing false lets the window's content draw under the system bars, through androidx's
 * WindowCompat.
 */
package app.ota;

import android.view.Window;

import androidx.core.view.WindowCompat;

public final class EdgeToEdgeCompat {
    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
    }
}
