package app.ota;

import java.util.concurrent.Semaphore;

// A lock that DispatchRunnable kind 2 releases after its task, even when the task throws; as a
// one-permit semaphore, any thread can release it.
public final class ReleasableLock {
    public final Semaphore lock = new Semaphore(1);

    public void release() {
        lock.release();
    }
}
