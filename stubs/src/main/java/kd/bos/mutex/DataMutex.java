// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mutex;

import kd.bos.mutex.impl.MutexLockInfo;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Locks on data objects (by object, group and operation), held in the process. */
public class DataMutex {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    /** A new host process (the runner): no locks held. */
    public static void clear() {
        HELD.clear();
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    public boolean require(MutexLockInfo info) {
        return HELD.add(info.toString());
    }

    /**
     * Drops every lock held on the object, whatever the group or operation; the platform's release
     * frees only the lock of that group and operation.
     */
    public void release(String objectId, String groupId, String operationKey) {
        HELD.removeIf(k -> k.startsWith(objectId + "/"));
    }
}
