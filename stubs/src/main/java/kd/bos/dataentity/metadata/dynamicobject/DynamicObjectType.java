// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import standin.Metadata;

/**
 * The type of dynamic objects: a name and the properties its data has carried so far (there is no
 * designer metadata here: a property is learned the first time a value is set under its name).
 */
public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias == null ? "t_" + name : alias;
    }

    public String getDBRouteKey() {
        return "er";
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public String getPrimaryKeyName() {
        return "id";
    }

    public DynamicProperty getPrimaryKey() {
        DynamicProperty p = getProperty(getPrimaryKeyName());
        return p != null ? p : learn(getPrimaryKeyName(), 0L);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
    }

    public DynamicProperty registerSimpleProperty(DynamicProperty property) {
        if (getProperty(property.getName()) == null) {
            addProperty(property);
        }
        return getProperty(property.getName());
    }

    /** Learns the property `name` from a value set under it (no-op when it is known). */
    public DynamicProperty learn(String name, Object value) {
        DynamicProperty p = getProperty(name);
        if (p == null && name != null && !name.contains(".")) {
            p = Metadata.propertyFor(this, name, value);
            addProperty(p);
        }
        return p;
    }

    /** The item type of the entry `name` of this type. */
    public DynamicObjectType entryType(String name) {
        return Metadata.entryType(this, name);
    }

    /** A new object of this type, with the declared fields' default values. */
    public DynamicObject createInstance() {
        DynamicObject o = new DynamicObject(this);
        Metadata.applyDefaults(o);
        return o;
    }

    /** A new instance (with its entries' collections when withEntries). */
    public DynamicObject createInstance(boolean withEntries) {
        return createInstance();
    }

    @Override
    public String toString() {
        return name;
    }
}
