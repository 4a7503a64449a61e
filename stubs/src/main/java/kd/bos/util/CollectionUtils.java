// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.util;

public class CollectionUtils {
    public static boolean isEmpty(Object orgIds) {
        return false;
    }
    public static boolean isNotEmpty(Object selectedRows) {
        return false;
    }
}
