// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.utils;

/** Array helpers. */
public class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
