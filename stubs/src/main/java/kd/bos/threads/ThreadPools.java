// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.threads;

/** Named thread pools, and one-off background work. */
public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(threads);
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(maxSize);
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize, String appName) {
        return new ThreadPool(maxSize);
    }

    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.start();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, task);
    }
}
