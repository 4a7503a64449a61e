// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.utils;

/** Object helpers. */
public class ObjectUtils {
    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object o) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(o);
    }
}
