// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

/** The type of a bill. */
public class BillEntityType extends MainEntityType {
    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }
    public Object getMainOrgProperty() {
        return null;
    }
}
