// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mutex;

import kd.bos.mutex.impl.MutexLockInfo;

public class DataMutex {
    public void release(String objectId, String text, String text2) {
    }
    public boolean require(MutexLockInfo mutexLockInfo) {
        return false;
    }
    public static DataMutex create() {
        return null;
    }
}
