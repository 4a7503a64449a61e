// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/** A named pool of worker threads (its tasks kept, so the runner can wait for them). */
public class ThreadPool {
    private final ExecutorService executor;

    public ThreadPool(int size) {
        this.executor = Executors.newFixedThreadPool(Math.max(1, size), r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
    }

    public void execute(Runnable task) {
        ThreadPools.started(executor.submit(task));
    }

    public void execute(Runnable task, RequestContext requestContext) {
        ThreadPools.started(executor.submit(() -> {
            RequestContext.set(requestContext);
            task.run();
        }));
    }

    public <T> Future<T> submit(Callable<T> task) {
        Future<T> f = executor.submit(task);
        ThreadPools.started(f);
        return f;
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext requestContext) {
        Future<T> f = executor.submit(() -> {
            RequestContext.set(requestContext);
            return task.call();
        });
        ThreadPools.started(f);
        return f;
    }

    public void close() {
        executor.shutdown();
    }
}
