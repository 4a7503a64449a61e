// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

/** The stand-in's own lines go to standard error. */
public final class Log {
    private Log() {
    }

    public static void line(String who, String text) {
        System.err.println("[" + who + "] " + text);
    }
}
