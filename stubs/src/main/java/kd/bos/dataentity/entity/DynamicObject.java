// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Values;

/**
 * A data entity: values kept by property name. An entry property holds a DynamicObjectCollection,
 * a reference property a DynamicObject. The type learns each property from the value that sets it.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The values this entity holds, by property name (for the stand-in's store and printing). */
    public Map<String, Object> values() {
        return values;
    }

    /** The name a value is kept under: property names ignore case, as the host's do. */
    private String name(String name) {
        if (name == null || values.containsKey(name)) {
            return name;
        }
        DynamicProperty p = type == null ? null : type.getProperty(name);
        if (p != null) {
            return p.getName();
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return name;
    }

    public boolean containsProperty(String name) {
        name = name(name);
        return values.containsKey(name) || type != null && type.getProperty(name) != null;
    }

    /**
     * A name the type does not know reads as null here, and set learns it as a new property; the
     * host throws for a property its type does not declare.
     */
    public Object get(String name) {
        name = name(name);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty p = type == null ? null : type.getProperty(name);
        if (p != null && p.isCollection()) {
            return getDynamicObjectCollection(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        if (name.toLowerCase().endsWith("_id")) {
            // a reference's id, under "<field>_id" (0 when the reference is empty)
            String ref = name(name.substring(0, name.length() - 3));
            Object v = values.get(ref);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            if (type != null && type.getProperty(ref) instanceof kd.bos.entity.property.BasedataProp) {
                return 0L;
            }
        }
        // an unset field reads as its type's empty value, as a new host object's fields do
        if (p instanceof kd.bos.entity.property.BooleanProp) {
            return false;
        }
        if (p instanceof kd.bos.entity.property.DecimalProp) {
            return BigDecimal.ZERO;
        }
        if (p instanceof kd.bos.entity.property.LongProp) {
            return 0L;
        }
        if (p instanceof kd.bos.entity.property.IntegerProp) {
            return 0;
        }
        return null;
    }

    /** The value of the property at this position of the type. */
    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal).getName());
    }

    public void set(String name, Object value) {
        name = name(name);
        if (state.getLoadedFields() != null) {
            state.getLoadedFields().add(name);
        }
        if (type != null) {
            type.learn(name, value);
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        name = name(name);
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicProperty p = type == null ? null : type.getProperty(name);
        DynamicObjectCollection rows = p instanceof kd.bos.entity.property.MulBasedataProp
            ? new MulBasedataDynamicObjectCollection(((kd.bos.entity.property.MulBasedataProp) p).getDynamicCollectionItemPropertyType(), this)
            : new DynamicObjectCollection(type == null ? null : type.entryType(name), this);
        set(name, rows);
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        OrmLocaleValue text = new OrmLocaleValue(v == null ? null : Values.toStr(v));
        set(name, text);
        return text;
    }

    @Override
    public Object getPkValue() {
        return values.get(type == null ? "id" : type.getPrimaryKeyName());
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
