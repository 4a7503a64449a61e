// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isEmpty(Object sourceBills) {
        return false;
    }
}
