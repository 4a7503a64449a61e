// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.trace.util;

public class TraceIdUtil {
    public static Object getCurrentTraceIdString() {
        return null;
    }
}
