// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

/**
 * The entity types of the process, one per entity name. With no designer metadata, a type learns
 * its properties from the data that sets them; names starting with bd_ or bos_, or declared with
 * {@link #declareBasedata}, are base data, the others bills.
 */
public final class Metadata {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Set<String> BASEDATA = ConcurrentHashMap.newKeySet();

    private Metadata() {
    }

    public static void declareBasedata(String entityName) {
        BASEDATA.add(entityName);
    }

    public static boolean isBasedata(String entityName) {
        return BASEDATA.contains(entityName) || entityName.startsWith("bd_") || entityName.startsWith("bos_");
    }

    /** The type of the entity named `name`. */
    public static MainEntityType type(String name) {
        return TYPES.computeIfAbsent(name, n -> isBasedata(n) ? new BasedataEntityType(n) : new BillEntityType(n));
    }

    public static boolean known(String name) {
        return TYPES.containsKey(name);
    }

    /** The property that a first value set under `name` implies. */
    public static DynamicProperty propertyFor(DynamicObjectType owner, String name, Object value) {
        if (value instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataProp p = new MulBasedataProp(name, DynamicObjectCollection.class);
            return p;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectType item = rows.getDynamicObjectType();
            if (item == null) {
                item = newEntryType(owner, name);
            }
            return owner instanceof EntryType ? new SubEntryProp(name, item) : new EntryProp(name, item);
        }
        if (value instanceof DynamicObject) {
            BasedataProp p = new BasedataProp(name, DynamicObject.class);
            DynamicObjectType t = ((DynamicObject) value).getDynamicObjectType();
            p.setBaseEntityId(t == null ? null : t.getName());
            return p;
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return new DecimalProp(name, BigDecimal.class);
        }
        if (value instanceof Long) {
            return new LongProp(name, Long.class);
        }
        if (value instanceof Integer) {
            return new IntegerProp(name, Integer.class);
        }
        if (value instanceof Boolean) {
            return new BooleanProp(name, Boolean.class);
        }
        if (value instanceof Date) {
            return new DateTimeProp(name, Date.class);
        }
        if (value instanceof ILocaleString) {
            return new MuliLangTextProp(name, ILocaleString.class);
        }
        if (value instanceof String) {
            return new TextProp(name, String.class);
        }
        return new DynamicProperty(name, value == null ? Object.class : value.getClass());
    }

    /** The row type of the entry `name` of `owner`, registering the entry when it is new. */
    public static DynamicObjectType entryType(DynamicObjectType owner, String name) {
        DynamicProperty p = owner.getProperty(name);
        if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType() != null) {
            return ((EntryProp) p).getDynamicCollectionItemPropertyType();
        }
        DynamicObjectType item = newEntryType(owner, name);
        if (p == null) {
            owner.addProperty(owner instanceof EntryType ? new SubEntryProp(name, item) : new EntryProp(name, item));
        }
        return item;
    }

    private static DynamicObjectType newEntryType(DynamicObjectType owner, String name) {
        EntryType item = owner instanceof EntryType ? new SubEntryType(name) : new EntryType(name);
        item.setParent(owner);
        return item;
    }
}
