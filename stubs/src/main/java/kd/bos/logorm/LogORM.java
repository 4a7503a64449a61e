// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.logorm;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class LogORM {
    public void insert(List<DynamicObject> list) {
    }
    public static LogORM create() {
        return null;
    }
}
