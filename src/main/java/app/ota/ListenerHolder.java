/*
 * Holds a copy-on-write listener list and an owner whose type decides the mode and flag: an
 * activity gives mode 1 and flag true, settings give mode 0 and flag false.
 */
package app.ota;

import android.os.SystemClock;

import androidx.activity.OnBackPressedCallback;

import app.rast.shell.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerHolder extends OnBackPressedCallback {
    public ListenerCallback callback;
    public boolean flag;
    public final CopyOnWriteArrayList listeners;
    public int mode;
    public Object owner;

    public ListenerHolder(MainActivity activity) {
        this(true);
        this.mode = 1;
        this.owner = activity;
    }

    public ListenerHolder(BaseSettings settings) {
        this(false);
        this.mode = 0;
        this.owner = settings;
    }

    public ListenerHolder(boolean enabled) {
        super(enabled);
        this.flag = enabled;
        this.listeners = new CopyOnWriteArrayList();
    }

    // Back leaves fullscreen, else goes back in the WebView's history, else finishes on a second
    // press within two seconds.
    @Override
    public void handleOnBackPressed() {
        MainActivity activity = (MainActivity) owner;
        if (activity.customView != null) {
            activity.exitFullscreen();
        } else if (activity.webView != null && activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            long now = SystemClock.uptimeMillis();
            if (activity.lastBackPressMs != 0L && now - activity.lastBackPressMs < 2000L) {
                activity.finish();
            } else {
                activity.lastBackPressMs = now;
            }
        }
    }
}
