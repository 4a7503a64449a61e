// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.orm.util;

public class CollectionUtils {
    public static boolean isEmpty(Object srcOpSet) {
        return false;
    }
}
