// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

/** The row type of an entry. */
public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
    public void setDbIgnore(boolean flag) {
    }
    public void setExtendName(String text) {
    }
}
