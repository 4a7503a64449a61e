// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Store;

/** Copies of data entities. */
public class OrmUtils {
    /** A deep copy; without its keys (and entry row keys) unless copyKeys. */
    public static Object clone(DynamicObject entity, IDataEntityType type, boolean withEntries, boolean copyKeys) {
        DynamicObject c = Store.copy(entity);
        if (!copyKeys) {
            clearKeys(c);
        }
        return c;
    }

    private static void clearKeys(DynamicObject o) {
        o.values().remove("id");
        for (Object v : o.values().values()) {
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                    clearKeys(row);
                }
            }
        }
    }
}
