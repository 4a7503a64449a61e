// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/** Loads whole entities (with their entries) from the store; "from cache" loads read the same store. */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return Store.newObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.loaded(Store.load(entityName, filters), selectProperties);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBys) {
        return load(entityName, selectProperties, filters, orderBys, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBys, int top) {
        java.util.List<DynamicObject> list = new java.util.ArrayList<>(java.util.Arrays.asList(Store.load(entityName, filters)));
        Store.sort(list, orderBys);
        if (top > 0 && list.size() > top) {
            list = list.subList(0, top);
        }
        return Store.loaded(list.toArray(new DynamicObject[0]), selectProperties);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        java.util.List<DynamicObject> list = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.loadSingle(type.getName(), pk);
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject o = Store.loadSingle(entityName, pk);
        return o == null ? null : Store.loaded(new DynamicObject[] {o}, selectProperties)[0];
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.loadSingle(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = Store.loaded(Store.load(entityName, filters), selectProperties);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /**
     * selectProperties is ignored here and the whole stored object comes back, while the
     * platform's loadSingleFromCache loads only the listed properties.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(Store.load(entityName, filters));
    }

    /**
     * selectProperties is ignored here and whole stored objects come back, while the platform's
     * loadFromCache loads only the listed properties.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBys) {
        return byPk(load(entityName, selectProperties, filters, orderBys));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = Store.loadSingle(entityName, pk);
            if (o != null) {
                m.put(o.getPkValue(), o);
            }
        }
        return m;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            m.put(o.getPkValue(), o);
        }
        return m;
    }
}
