// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A reference to a base data object of another entity. */
public class BasedataProp extends FieldProp {
    public BasedataProp() {
    }

    public BasedataProp(String name, Class<?> type) {
        super(name, type);
    }

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
    public boolean isMustInput() {
        return false;
    }
    public Object getRefIdProp() {
        return null;
    }
    public String getOrgProp() {
        return null;
    }
    public DynamicObjectType getDynamicComplexPropertyType() {
        return null;
    }
    public FieldDefValue getDefValue2() {
        return null;
    }
}
