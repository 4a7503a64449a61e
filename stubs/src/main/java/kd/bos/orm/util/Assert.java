// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.orm.util;

public class Assert {
    public static void isTrue(boolean flag, String text) {
    }
}
