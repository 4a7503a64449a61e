// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.data;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(Object[] values, DynamicObjectType dt) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadFromCache(values, dt);
    }
    public static void loadRefence(Object[] dataEntitys, IDataEntityType type) {
    }
}
