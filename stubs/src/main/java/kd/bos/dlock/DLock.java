// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** A lock by key, shared in the process (the host's is shared across its servers). */
public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final String key;
    private final ReentrantLock lock;

    private DLock(String key) {
        this.key = key;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    /** A new host process (the runner): no locks. */
    public static void clear() {
        LOCKS.clear();
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Who holds the lock `key` (null when nobody does). */
    public static String getLockInfo(String key) {
        ReentrantLock l = LOCKS.get(key);
        return l != null && l.isLocked() ? key : null;
    }

    public boolean tryLock() {
        return lock.tryLock();
    }

    public boolean tryLock(long millis) {
        try {
            return lock.tryLock(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public void close() {
        unlock();
    }
}
