/*
 * Passes every bar call to a SystemBarsControllerApi30 that it builds in mode 0, so each call
 * edits the decor view's system UI flags and never uses WindowInsetsController.
 */
package app.ota;

import android.view.Window;

// Bars through the decor view's system UI flags, API 26 to 29.
public final class SystemBarsControllerApi26 extends SystemBarsController {
    private final SystemBarsControllerApi30 flags;

    public SystemBarsControllerApi26(Window window, SystemBarsWindowWrapper wrapper, int mode) {
        super(window, wrapper);
        // Mode 0 makes the inner controller's controller() return null on every release.
        this.flags = new SystemBarsControllerApi30(window, wrapper, 0);
    }

    @Override
    public void hideSystemBars() {
        flags.hideSystemBars();
    }

    @Override
    public void showSystemBars() {
        flags.showSystemBars();
    }

    @Override
    public void setTransientBarsBehavior() {
        flags.setTransientBarsBehavior();
    }

    @Override
    public void clearLightStatusBars() {
        flags.clearLightStatusBars();
    }

    @Override
    public void clearLightNavigationBars() {
        flags.clearLightNavigationBars();
    }
}
