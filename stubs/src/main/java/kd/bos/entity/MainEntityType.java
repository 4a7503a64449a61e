// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

import java.util.List;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** The type of a bill or base data entity: its head properties and, through its entries, their rows. */
public class MainEntityType extends EntityType implements Cloneable {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** This type and every entry type under it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        if (type instanceof EntityType) {
            all.put(type.getName(), (EntityType) type);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType() != null) {
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), all);
            }
        }
    }

    /** Every field of the head and the entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    all.putIfAbsent(p.getName(), p);
                }
            }
        }
        return all;
    }

    /** A property of the head or of any entry. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperties().get(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    public void registerCollectionProperty(EntryProp entryProp) {
        registerSimpleProperty(entryProp);
    }

    /** A copy of this type with the same properties (entries shared). */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        MainEntityType c = this instanceof BasedataEntityType ? new BasedataEntityType(getName())
            : this instanceof BillEntityType ? new BillEntityType(getName()) : new MainEntityType(getName());
        for (IDataEntityProperty p : getProperties()) {
            c.getProperties().add(p);
        }
        return c;
    }

    public PermissionControlType getPermissionControlType() {
        return new PermissionControlType(getMainOrg());
    }

    /** The field the data permission of the entity goes by. */
    public static class PermissionControlType {
        private final String dataDimensionField;

        public PermissionControlType(String dataDimensionField) {
            this.dataDimensionField = dataDimensionField;
        }

        public String getDataDimensionField() {
            return dataDimensionField;
        }
    }

    /** The field holding the main organisation. */
    public String getMainOrg() {
        return getProperty("org") != null ? "org" : "company";
    }
    /** The properties written when an entity is serialized: all of the head's. */
    public List<IDataEntityProperty> getJsonSerializerProperties() {
        return new java.util.ArrayList<>(getProperties());
    }
}
