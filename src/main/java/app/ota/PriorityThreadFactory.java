/*
 * ThreadFactory that wraps each runnable in a new PriorityThread running at priority 10.
 */
package app.ota;

import java.util.concurrent.ThreadFactory;

public final class PriorityThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new PriorityThread(runnable);
    }
}
