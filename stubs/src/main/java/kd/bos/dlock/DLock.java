// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dlock;

public class DLock {
    public void unlock() {
    }
    public boolean tryLock() {
        return false;
    }
    public static Object getLockInfo(String text) {
        return null;
    }
    public boolean tryLock(long value) {
        return false;
    }
    public static DLock create(String lockKey) {
        return null;
    }
}
