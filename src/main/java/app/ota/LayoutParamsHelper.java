package app.ota;

import android.view.WindowManager;

public final class LayoutParamsHelper {
    // Lets the window draw into the display cutout on the short edges.
    public static void applyCutoutMode(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
