// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity or entry type. */
public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this type (not its entries), by name. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> m = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (!(p instanceof kd.bos.entity.property.EntryProp)) {
                m.put(p.getName(), p);
            }
        }
        return m;
    }
}
