// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Bill numbers: entity prefix and a running number per entity. */
public final class Numbers {
    private static final Map<String, AtomicLong> NEXT = new ConcurrentHashMap<>();

    private Numbers() {
    }

    public static void clear() {
        NEXT.clear();
    }

    /**
     * Fixed format here; the platform's coding rules set it.
     */
    public static String next(String entity) {
        long n = NEXT.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet();
        return entity.toUpperCase().replace("_", "") + "-" + String.format("%06d", n);
    }
}
