// Stand-in for the host platform: what a reference field holds when code or a user sets it by id.
package standin;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * A value set on a reference field becomes the record it names, as the host's model does: an id on
 * a field known as a reference (or that held a record), or {"id": …, "_entity": …}, is the stored
 * record of that id in the field's entity, else in whichever entity holds it (ids are unique across
 * entities), else an empty reference of that id; ids on a multi-select field become its rows.
 */
public final class References {
    private References() {
    }

    @SuppressWarnings("unchecked")
    public static Object resolve(DynamicObjectType owner, String field, Object value, Object old) {
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicProperty p = owner == null ? null : owner.getProperty(field);
        if (p instanceof MulBasedataProp && (value instanceof Collection || value instanceof Object[])) {
            MulBasedataProp m = (MulBasedataProp) p;
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(m.getDynamicCollectionItemPropertyType(), null);
            for (Object id : value instanceof Collection ? ((Collection<Object>) value).toArray() : (Object[]) value) {
                Object ref = id instanceof DynamicObject ? id : record(m.getBaseEntityId(), id);
                if (ref != null) {
                    rows.addNew().set("fbasedataid", ref);
                }
            }
            return rows;
        }
        String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
            : old instanceof DynamicObject ? ((DynamicObject) old).getDynamicObjectType().getName() : null;
        if (value instanceof Map && ((Map<String, Object>) value).containsKey("id")) {
            Map<String, Object> ref = (Map<String, Object>) value;
            return record(ref.get("_entity") != null ? (String) ref.get("_entity") : entity, ref.get("id"));
        }
        if (!(p instanceof BasedataProp) && !(old instanceof DynamicObject)) {
            return value;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0L || value instanceof String && ((String) value).isEmpty()) {
            return null;
        }
        Object r = record(entity, value);
        return r == null ? value : r;
    }

    /** The stored record of this id (in `entity`, else in any entity), else an empty reference of `entity`. */
    public static DynamicObject record(String entity, Object id) {
        if (entity != null && Store.exists(entity, id)) {
            return Store.loadSingle(entity, id);
        }
        for (String e : Store.entities().toArray(new String[0])) {
            if (Store.exists(e, id)) {
                return Store.loadSingle(e, id);
            }
        }
        if (entity == null) {
            return null;
        }
        DynamicObject empty = Store.newObject(entity);
        empty.set(empty.getDynamicObjectType().getPrimaryKeyName(), id instanceof Number ? (Object) ((Number) id).longValue() : id);
        return empty;
    }
}
