/*
 * Provides two separate single-thread queues, so work on one never waits behind the other, plus
 * small callback interfaces.
 */
package org.telegram.messenger;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Utilities {

    public static final DispatchQueue stageQueue = new DispatchQueue();
    public static final DispatchQueue globalQueue = new DispatchQueue();

    public interface Callback<T> {
        void run(T arg);
    }

    public interface Callback2<T, T2> {
        void run(T arg, T2 arg2);
    }

    // One worker thread, so the runnables of a queue run in the order they were posted.
    public static class DispatchQueue {
        private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r);
            // Daemon worker, so a queue never keeps the process alive on its own.
            thread.setDaemon(true);
            return thread;
        });

        public void postRunnable(Runnable runnable) {
            postRunnable(runnable, 0);
        }

        public void postRunnable(Runnable runnable, long delay) {
            // The delay is in milliseconds, and a delayed runnable runs when it falls due, after
            // any that fell due earlier.
            executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        }
    }
}
