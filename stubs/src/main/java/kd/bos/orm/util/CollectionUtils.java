// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.orm.util;

import java.util.Collection;

/** Collection helpers. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(java.util.Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
