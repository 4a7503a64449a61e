// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

/** Named thread pools, and one-off background work (kept, so the runner can wait for it). */
public class ThreadPools {
    private static final List<Object> STARTED = new ArrayList<>();

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(threads);
    }

    /**
     * Gives a fixed pool of maxSize threads; coreSize and the name are ignored.
     */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(maxSize);
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize, String appName) {
        return new ThreadPool(maxSize);
    }

    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(task, name);
        started(t);
        t.start();
    }

    /** Runs the task on a new thread with the caller's request context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext ctx = RequestContext.get();
        executeOnce(name, () -> {
            RequestContext.set(ctx);
            task.run();
        });
    }

    static synchronized void started(Object threadOrFuture) {
        STARTED.add(threadOrFuture);
    }

    /** Waits (up to a minute each) for the background work started so far (the runner: before the next step). */
    public static void awaitAll() throws Exception {
        while (true) {
            Object w;
            synchronized (ThreadPools.class) {
                if (STARTED.isEmpty()) {
                    return;
                }
                w = STARTED.remove(0);
            }
            if (w instanceof Thread) {
                ((Thread) w).join(60_000);
            } else {
                try {
                    ((Future<?>) w).get(60, TimeUnit.SECONDS);
                } catch (java.util.concurrent.ExecutionException e) {
                    e.getCause().printStackTrace();
                }
            }
        }
    }
}
