// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** Writes log records (they are stored like other entities). */
public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> records) {
        Store.save(records.toArray(new DynamicObject[0]));
    }
}
