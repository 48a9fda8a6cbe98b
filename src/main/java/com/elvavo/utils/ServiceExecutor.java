/*
 * Runs work on three targets: the main thread through a Handler on the context's main looper, a
 * general thread pool, and a fixed-size pool for I/O. init(Context) builds the single instance,
 * and each call replaces the previous one. Every static helper fetches that instance through
 * getInstance, which throws until init has run. Both pools name their threads through
 * NamedThreadFactory and pass each finished task to logTaskFailure.
 */
package com.elvavo.utils;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.elvavo.ElvavoLog;

public class ServiceExecutor {

    public static final String logTag = ServiceExecutor.class.getSimpleName();

    /**
     * Set only by init. It is volatile and both accessors are synchronized.
     */
    private static volatile ServiceExecutor instance = null;

    private final Handler mainHandler;
    private final ExecutorService executor;
    private final ExecutorService ioExecutor;

    synchronized public static ServiceExecutor getInstance() {
        if (instance == null)
            throw new NullPointerException("ElvavoServiceExecutor cannot be instantiated");

        return instance;
    }

    synchronized public static void init(final Context ctx) {
        instance = new ServiceExecutor(ctx);
    }

    private ServiceExecutor(final Context ctx) {
        NamedThreadFactory threadFactory = new NamedThreadFactory("ElvavoExecutorThread");
        executor = new SynchronousExecutor(threadFactory);

        threadFactory = new NamedThreadFactory("ElvavoIOExecutorThread");
        ioExecutor = new IoExecutor(threadFactory);

        mainHandler = new Handler(ctx.getMainLooper());
    }

    /**
     * Runnables posted here run one at a time on the main thread, in the order they were posted.
     */
    public static void postToMainThread(final Runnable runnable) {
        ServiceExecutor instance = getInstance();
        instance.mainHandler.post(runnable);
    }

    public static android.os.Handler getMainHandler() {
        return getInstance().mainHandler;
    }

    /**
     * Returns the Handler's result; false means the runnable was not queued.
     */
    public static boolean postDelayed(final Runnable runnable, final long delayMillis) {
        return getInstance().mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Removes only pending posts of this same Runnable object; a run already in progress is not
     * stopped.
     */
    public static void cancelMainThread(final Runnable runnable) {
        ServiceExecutor instance = getInstance();
        instance.mainHandler.removeCallbacks(runnable);
    }

    /**
     * submit wraps the runnable in a FutureTask, so an exception it throws is held in the returned
     * Future instead of reaching afterExecute as t.
     */
    public static Future<?> submit(final Runnable runnable) {
        ServiceExecutor instance = getInstance();
        return instance.executor.submit(runnable);
    }

    /**
     * Submit {@link Callable} for execution.
     *
     * @param callable to execute
     * @param <T>      result type
     */
    public static <T> Future<T> submitCallable(Callable<T> callable) {
        ServiceExecutor instance = getInstance();
        return instance.executor.submit(callable);
    }

    public static Future<?> submitIo(final Runnable runnable) {
        ServiceExecutor instance = getInstance();
        return instance.ioExecutor.submit(runnable);
    }

    /**
     * For a FutureTask, get() returns at once because afterExecute runs after completion. A task
     * exception surfaces as an ExecutionException and is logged as an error, while cancellation is
     * logged at debug level. Plain runnables are judged by t instead.
     */
    private static void logTaskFailure(final Runnable task, Throwable t) {
        if (task instanceof FutureTask) {
            FutureTask<?> future = (FutureTask<?>) task;
            try {
                future.get();
            } catch (CancellationException ce) {
                ElvavoLog.debug("Runnable [" + task + "] was canceled.");
            } catch (Exception e) {
                ElvavoLog.errorWithThrowable(logTag, "exception in background task", e);
            }
        } else if (t != null) {
            if (t instanceof CancellationException) {
                ElvavoLog.debug("Runnable [" + task + "] was canceled.");
            } else {
                ElvavoLog.error(logTag, "exception in background task");
            }
        }
    }

    /**
     * Names threads prefix[0], prefix[1] and so on, counting up once for each thread this factory
     * creates.
     */
    private static class NamedThreadFactory implements ThreadFactory {
        private int counter = 0;
        private final String namePrefix;

        public NamedThreadFactory(final String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            StringBuilder threadName = new StringBuilder();
            threadName.append(namePrefix).append("[").append(counter++).append("]");
            return new Thread(r, threadName.toString());
        }
    }

    /**
     * No core threads and a SynchronousQueue: each task goes straight to an idle thread or to a
     * newly created one, so the thread count follows the load and idle threads end after 60 s.
     */
    private static class SynchronousExecutor extends ThreadPoolExecutor {
        protected SynchronousExecutor(final ThreadFactory threadFactory) {
            super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
        }

        @Override
        public void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            ServiceExecutor.logTaskFailure(r, t);
        }
    }

    /**
     * Sized max(2, processors + 1): 4 processors give 5 threads and 1 processor gives 2. Further
     * tasks wait in the queue.
     */
    private static class IoExecutor extends ThreadPoolExecutor {
        protected IoExecutor(final ThreadFactory threadFactory) {
            // An unbounded queue never makes the pool grow past its core size, so the core is the
            // maximum; idle threads still end after 60 s.
            super(Math.max(2, Runtime.getRuntime().availableProcessors() + 1),
                Math.max(2, Runtime.getRuntime().availableProcessors() + 1),
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                threadFactory);
            // Lets even core threads time out, so an idle pool drops to zero threads.
            allowCoreThreadTimeOut(true);
        }

        @Override
        public void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            ServiceExecutor.logTaskFailure(r, t);
        }
    }
}
