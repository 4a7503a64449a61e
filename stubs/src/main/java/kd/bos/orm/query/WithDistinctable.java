// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.orm.query;

/** Asks a query for distinct rows. */
public class WithDistinctable {
    private static final WithDistinctable INSTANCE = new WithDistinctable();

    public static WithDistinctable get() {
        return INSTANCE;
    }
}
