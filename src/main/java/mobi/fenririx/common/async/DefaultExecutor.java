package mobi.fenririx.common.async;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one pool AsyncTask runs its work on. It has several threads, so a long task (the
 * decorations sync, a post upload) does not hold up picture loads queued behind it.
 */
public final class DefaultExecutor {

    /**
     * Core and maximum are equal because, with an unbounded queue, the pool never grows past its
     * core size.
     */
    private static final int THREAD_COUNT = 4;

    private static ThreadPoolExecutor executor;

    private DefaultExecutor() {
    }

    /**
     * Synchronized so that concurrent first calls build only one pool.
     */
    public static synchronized ThreadPoolExecutor get() {
        if (executor == null) {
            executor = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                        private final AtomicInteger count = new AtomicInteger();

                        @Override
                        public Thread newThread(Runnable runnable) {
                            Thread thread = new Thread(runnable, "DefaultExecutor #" + count.incrementAndGet());
                            // Daemon, so these workers never keep the JVM from exiting.
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
            // All four threads may end after 60 idle seconds; new ones are started as tasks
            // arrive.
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }
}
