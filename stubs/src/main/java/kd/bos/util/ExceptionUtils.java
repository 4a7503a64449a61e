// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.util;

public class ExceptionUtils {
    public static String getExceptionStackTraceMessage(Exception exception) {
        java.io.StringWriter w = new java.io.StringWriter();
        exception.printStackTrace(new java.io.PrintWriter(w));
        return w.toString();
    }
}
