// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** A property of a dynamic type, known by name, with the class of the values it holds. */
public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    private String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private Class<?> propertyType = Object.class;
    private int ordinal;
    private String alias;
    private boolean dbIgnore;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        if (propertyType != null) {
            this.propertyType = propertyType;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** The column the property is stored in. */
    public String getAlias() {
        return alias == null ? "f" + name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** True for an entry: its value is a collection of rows. */
    public boolean isCollection() {
        return false;
    }

    public Object getValue(DynamicObject entity) {
        return entity.get(name);
    }

    public void setValue(DynamicObject entity, Object value) {
        entity.set(name, value);
    }

    public Object getValueFast(DynamicObject entity) {
        return entity.get(name);
    }

    public void setValueFast(DynamicObject entity, Object value) {
        entity.set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
