// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Metadata;
import standin.Store;

/** A reference to a base data object of another entity (its key is kept in name_id). */
public class BasedataProp extends FieldProp {
    public BasedataProp() {
    }

    public BasedataProp(String name, Class<?> type) {
        super(name, type);
    }

    private String baseEntityId;
    private String orgProp;
    private FieldDefValue defValue2;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the referenced objects. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return baseEntityId == null ? null : Metadata.type(baseEntityId);
    }

    /** The property holding the referenced key. */
    public DynamicProperty getRefIdProp() {
        return new DynamicProperty(getName() + "_id", Long.class) {
            @Override
            public Object getValue(DynamicObject entity) {
                Object v = entity.get(BasedataProp.this.getName());
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }

            @Override
            public void setValue(DynamicObject entity, Object value) {
                entity.set(BasedataProp.this.getName(), baseEntityId == null ? value : Store.loadSingle(baseEntityId, value));
            }
        };
    }

    /** The organisation field that filters the references. */
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    public FieldDefValue getDefValue2() {
        return defValue2;
    }
}
