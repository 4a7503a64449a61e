// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.logging;

/** Loggers by class. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
