package app.ota;

import android.view.View;

// The window's decor view, which the system bars controllers act on.
public final class SystemBarsWindowWrapper {
    public final View decorView;

    public SystemBarsWindowWrapper(View decorView) {
        this.decorView = decorView;
    }
}
