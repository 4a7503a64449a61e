// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {
    public static Object clone(DynamicObject bill, IDataEntityType dataEntityType, boolean flag, boolean flag2) {
        return null;
    }
}
