// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.db.tx;

/** Opens transaction scopes. */
public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
