// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.util;

public class ExceptionUtils {
    public static Object getExceptionStackTraceMessage(Exception exception) {
        return null;
    }
}
