// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cache shared by all sessions: a map. */
public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    void clear() {
        values.clear();
    }

    public void remove(String key) {
        values.remove(key);
    }
}
