/*
 * Thread named "fonts-androidx" that switches itself to Android priority 10
 * (Process.THREAD_PRIORITY_BACKGROUND) before running its runnable.
 */
package app.ota;

public final class PriorityThread extends Thread {
    public final int priority;

    public PriorityThread(Runnable runnable) {
        super(runnable, "fonts-androidx");
        this.priority = android.os.Process.THREAD_PRIORITY_BACKGROUND;
    }

    @Override
    public final void run() {
        // setThreadPriority applies to the calling thread, so it must run here on the new thread
        // and not in the constructor.
        android.os.Process.setThreadPriority(this.priority);
        super.run();
    }
}
