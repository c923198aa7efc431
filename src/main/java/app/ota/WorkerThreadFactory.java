/*
 * Creates daemon threads whose name depends on the kind passed to the constructor.
 */
package app.ota;

import java.util.concurrent.ThreadFactory;

// Daemon thread factory; the kind selects the thread name.
public final class WorkerThreadFactory implements ThreadFactory {
    public final int kind;

    public WorkerThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable r) {
        // Kind 0 gets the APK updater name; every other value, including negatives, gets the OTA
        // worker name.
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(r, "rast-apk-updater");
                // Daemon threads do not keep the process alive once other threads finish.
                thread.setDaemon(true);
                return thread;
            default:
                Thread thread2 = new Thread(r, "rast-ota-worker");
                thread2.setDaemon(true);
                return thread2;
        }
    }
}
