// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cache per application: a map, entries kept for a number of seconds. */
public class AppCache {
    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    /** A new host process (the runner): the caches start empty. */
    public static void clear() {
        CACHES.values().forEach(c -> c.values.clear());
    }

    public static AppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new AppCache());
    }

    public void put(String key, Object value) {
        put(key, value, Integer.MAX_VALUE / 1000);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public <T> T get(String key, Class<T> type) {
        Object[] v = values.get(key);
        if (v == null) {
            return null;
        }
        if ((Long) v[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return type.cast(v[0]);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
