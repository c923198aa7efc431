package app.ota;

import java.util.concurrent.locks.ReentrantLock;

// A lock that DispatchRunnable kind 2 releases after its task, even when the task throws.
public final class ReleasableLock {
    public final ReentrantLock lock = new ReentrantLock();

    public void release() {
        if (lock.isHeldByCurrentThread()) lock.unlock();
    }
}
