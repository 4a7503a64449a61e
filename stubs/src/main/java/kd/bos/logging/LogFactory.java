// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Object classValue) {
        return null;
    }
}
