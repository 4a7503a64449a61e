// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.orm.util;

/** Text helpers. */
public class StringUtils {
    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }
}
