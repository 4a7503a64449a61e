// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A reference whose entity is named by another field. */
public class ItemClassProp extends BasedataProp {
    public ItemClassProp() {
    }

    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }
}
