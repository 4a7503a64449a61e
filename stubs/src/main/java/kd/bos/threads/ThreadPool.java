// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/** A named pool of worker threads. */
public class ThreadPool {
    private final ExecutorService executor;

    public ThreadPool(int size) {
        this.executor = Executors.newFixedThreadPool(Math.max(1, size));
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public void execute(Runnable task, RequestContext requestContext) {
        executor.execute(task);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext requestContext) {
        return executor.submit(task);
    }

    public void close() {
        executor.shutdown();
    }
}
