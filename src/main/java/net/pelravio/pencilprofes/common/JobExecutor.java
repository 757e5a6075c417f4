/*
 * Runs background tasks on a pool with an unbounded queue, so ThreadPoolExecutor never grows past
 * its core size of three; extra tasks wait their turn in order.
 */
package net.pelravio.pencilprofes.common;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * ThreadExecutor backed by a small thread pool; idle threads end after 10 seconds.
 */
@Singleton
public class JobExecutor implements ThreadExecutor {

    private final ThreadPoolExecutor threadPoolExecutor;

    @Inject
    public JobExecutor() {
        threadPoolExecutor = new ThreadPoolExecutor(3, 5, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), new JobThreadFactory());
        // Core threads also end after 10 idle seconds, so an idle app keeps no worker thread
        // alive.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable runnable) {
        // A null task is rejected with IllegalArgumentException before it reaches the pool.
        if (runnable == null) {
            throw new IllegalArgumentException("Runnable to execute cannot be null");
        }
        threadPoolExecutor.execute(runnable);
    }

    private static class JobThreadFactory implements ThreadFactory {
        private final AtomicInteger counter = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are named android_0, android_1 and so on; the counter is atomic because
            // threads may be created from several submitting threads.
            return new Thread(runnable, "android_" + counter.getAndIncrement());
        }
    }
}
