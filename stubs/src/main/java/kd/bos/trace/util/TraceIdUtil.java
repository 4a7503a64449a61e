// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.trace.util;

public class TraceIdUtil {
    public static String getCurrentTraceIdString() {
        return kd.bos.context.RequestContext.get().getTraceId();
    }
}
