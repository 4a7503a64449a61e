// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

/** The row type of an entry under an entry row. */
public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
