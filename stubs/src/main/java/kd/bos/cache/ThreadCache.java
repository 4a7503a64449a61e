// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/** Values kept for the current thread. */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) VALUES.get().get(key);
    }

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
