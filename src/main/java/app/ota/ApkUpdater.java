package app.ota;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.rast.shell.MainActivity;

// Runs APK updates (DispatchRunnable kind 0) one at a time on its own worker thread.
public final class ApkUpdater {
    public final MainActivity activity;
    public final OtaUpdater otaManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new WorkerThreadFactory(0));
    // True while an update is in flight.
    public final AtomicBoolean busy = new AtomicBoolean(false);

    public ApkUpdater(MainActivity activity, OtaUpdater otaManager) {
        this.activity = activity;
        this.otaManager = otaManager;
    }
}
