package app.ota;

import android.widget.Toast;

// Shows one of the APK updater's toasts on the main thread.
public final class ToastPost implements Runnable {
    public final ApkUpdater apkUpdater;
    public final int resId;

    public ToastPost(ApkUpdater apkUpdater, int resId) {
        this.apkUpdater = apkUpdater;
        this.resId = resId;
    }

    @Override
    public void run() {
        Toast.makeText(apkUpdater.activity, resId, Toast.LENGTH_LONG).show();
    }
}
