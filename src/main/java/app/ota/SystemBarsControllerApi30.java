/*
 * Each bar operation asks controller() for the platform insets controller and falls back to
 * editing the decor view's flag bits when it gets null; the two paths share no state.
 */
package app.ota;

import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/*
 * Bars through the window's WindowInsetsController (mode 1, API 30 and later), or through the
 * decor view's system UI flags (mode 0, older releases).
 */
public final class SystemBarsControllerApi30 extends SystemBarsController {
    public final int mode;

    public SystemBarsControllerApi30(Window window, SystemBarsWindowWrapper wrapper, int mode) {
        super(window, wrapper);
        this.mode = mode;
    }

    private WindowInsetsController controller() {
        // Returns null both in mode 0 and in mode 1 below API 30, so mode 1 on older releases
        // still takes the flag path.
        return mode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? window.getInsetsController() : null;
    }

    private void flags(int set, int clear) {
        int ui = wrapper.decorView.getSystemUiVisibility();
        // When a bit is in both masks, clear wins over set; for example, ui 0x1006 with set 0 and
        // clear 0x1006 gives 0.
        wrapper.decorView.setSystemUiVisibility((ui | set) & ~clear);
    }

    @Override
    public void hideSystemBars() {
        WindowInsetsController c = controller();
        if (c != null) c.hide(WindowInsets.Type.systemBars());
        else flags(0x4 | 0x2, 0);
    }

    @Override
    public void showSystemBars() {
        WindowInsetsController c = controller();
        // The fallback clears the two bits that hideSystemBars sets, and also the 0x1000 bit that
        // setTransientBarsBehavior sets.
        if (c != null) c.show(WindowInsets.Type.systemBars());
        else flags(0, 0x4 | 0x2 | 0x1000);
    }

    @Override
    public void setTransientBarsBehavior() {
        WindowInsetsController c = controller();
        if (c != null) c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        else flags(0x1000, 0);
    }

    @Override
    public void clearLightStatusBars() {
        WindowInsetsController c = controller();
        if (c != null) c.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        else flags(0, 0x2000);
    }

    @Override
    public void clearLightNavigationBars() {
        WindowInsetsController c = controller();
        if (c != null) c.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        else flags(0, 0x10);
    }
}
