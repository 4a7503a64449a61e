// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A multi-select reference: its value holds one row per referenced object. */
public class MulBasedataProp extends FieldProp {
    public MulBasedataProp(String name, Class<?> type) {
        super(name, type);
    }

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public boolean isCollection() {
        return true;
    }

    /** The row type of the value: a row holds the referenced object in fbasedataid. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(getName());
        t.setParent(getParent());
        return t;
    }

    /** The property of a row that holds the referenced object. */
    public DynamicProperty getRefIdProp() {
        return new DynamicProperty("fbasedataid", Object.class);
    }
}
