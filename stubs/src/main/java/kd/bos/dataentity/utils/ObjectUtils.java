// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object fromField) {
        return false;
    }
}
