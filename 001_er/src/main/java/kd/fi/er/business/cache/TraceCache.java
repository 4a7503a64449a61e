package kd.fi.er.business.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * 追踪缓存: a map whose entries are valid within one request trace only. Kept in a ThreadLocal by
 * its users: on first use in a new trace they clear it ({@link #clearAndSetTraceId()}), so a
 * pooled thread never serves values of an earlier request.
 */
public class TraceCache<K, V> {

    private String traceId;

    /**
     * HashMap is not synchronized, so one instance must stay with one thread.
     */
    private final Map<K, V> cache = new HashMap<>();

    /**
     * @return whether the cache belongs to the current request's trace
     */
    public boolean isCurrentTrace() {
        String currentTraceId = getCurrentTraceId();
        // A null trace never matches, whether before the first clear or outside a request, so such
        // a cache always counts as stale.
        return traceId != null && traceId.equals(currentTraceId);
    }

    /**
     * Drops every entry and binds the cache to the current trace.
     */
    public void clearAndSetTraceId() {
        cache.clear();
        traceId = getCurrentTraceId();
    }

    /**
     * A cached null counts as present.
     */
    public boolean containKey(K key) {
        return cache.containsKey(key);
    }

    public V get(K key) {
        return cache.get(key);
    }

    public void put(K key, V value) {
        cache.put(key, value);
    }

    private static String getCurrentTraceId() {
        RequestContext context = RequestContext.get();
        return context == null ? null : context.getTraceId();
    }
}
