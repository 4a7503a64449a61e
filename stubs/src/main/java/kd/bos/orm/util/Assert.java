// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.orm.util;

/** Checks that throw when they fail. */
public class Assert {
    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
