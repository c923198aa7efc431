package app.ota;

import android.content.Context;

// Posted by DispatchRunnable kind 5 after the profile installer's delay; kind 1 writes the profile.
public final class ToastAction implements Runnable {
    public final Context context;
    public final int kind;

    public ToastAction(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        androidx.profileinstaller.ProfileInstaller.writeProfile(context);
    }
}
