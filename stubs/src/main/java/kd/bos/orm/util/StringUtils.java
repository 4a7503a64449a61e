// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(Object company) {
        return false;
    }
}
