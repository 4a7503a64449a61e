// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.orm.query;

/** Asks a query for distinct rows when it goes through entries. */
public class WithEntityEntryDistinctable {
    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
