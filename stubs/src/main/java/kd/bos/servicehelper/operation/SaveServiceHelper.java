// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Store;

/** Stores entities directly (save, update), or through the save operation (saveOperate). */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return Store.save(objs);
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute("save", entityName, dataEntities, option);
    }
}
