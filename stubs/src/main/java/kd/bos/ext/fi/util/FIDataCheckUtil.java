// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.util;

public class FIDataCheckUtil {
    public static void saveResult(String text, String text2, boolean flag, Object value, String text3) {
    }
    public static boolean isStop() {
        return Thread.currentThread().isInterrupted();
    }
}
