// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

/** The type of a bill. */
public class BillEntityType extends MainEntityType {
    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    /** The property of the main organisation field. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getMainOrgProperty() {
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = getProperty(getMainOrg());
        return p != null ? p : new kd.bos.entity.property.OrgProp(getMainOrg(), kd.bos.dataentity.entity.DynamicObject.class);
    }
}
