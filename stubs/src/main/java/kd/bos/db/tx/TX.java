// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return null;
    }
    public static TXHandle requiresNew() {
        return null;
    }
}
