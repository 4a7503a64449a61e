/*
 * Keeps one HashMap-backed cache per thread by storing the instance in ThreadCache under a fixed
 * key, so lookups repeated within one action reuse earlier results. The keyed get memoises
 * supplier results in a nested map per key1 and stores a sentinel for null results, so a missing
 * value is not computed again.
 */
package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * 按Action周期的本地缓存，请仅限于用于操作过程中多次会用到的内容
 */
public class ActionLocalCache {

    private Map<String, Object> cache;

    private ActionLocalCache() {
        cache = new HashMap<>();
    }

    public static ActionLocalCache get() {
        String threadCacheKey = "kd.fi.er.business.utils.ActionLocalCache.get()";
        ActionLocalCache localCache = null;
        if (ThreadCache.exists(threadCacheKey)) {
            localCache = (ActionLocalCache) ThreadCache.get(threadCacheKey);
        } else {
            localCache = new ActionLocalCache();
            ThreadCache.put(threadCacheKey, localCache);
        }
        return localCache;
    }

    public void put(String key, Object obj) {
        cache.put(key, obj);
    }


    public Object get(String key) {
        return cache.get(key);
    }


    /**
     * A stored null and a missing key both yield defaultValue.
     */
    public Object getDefaultIfNull(String key, Object defaultValue) {
        Object value = cache.get(key);
        if (value == null)
            value = defaultValue;
        return value;
    }

    /**
     * A null key2 bypasses the cache and calls fn every time. key1 must not already hold a non-Map
     * value, or the cast fails. Example: if fn returns null, NULL_OBJECT is stored and the next
     * call returns null without calling fn.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key1, Object key2, Supplier<T> fn) {
        Object value = null;
        if (key2 == null)
            return fn.get();
        Map<Object, Object> map = (Map<Object, Object>) cache.get(key1);
        if (map == null) {
            map = new HashMap<>();
            cache.put(key1, map);
        }
        value = map.get(key2);
        if (value == null) {
            value = fn.get();
            if (value == null)
                value = ErConstants.NULL_OBJECT;
            map.put(key2, value);
        }
        if (ErConstants.NULL_OBJECT == value)
            value = null;
        return (T) value;
    }
}
