// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Store;

/** Runs an operation of an entity on data entities (or on the stored ones with these primary keys). */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataEntitiesOrPks, OperateOption option) {
        List<DynamicObject> entities = new ArrayList<>();
        for (Object o : dataEntitiesOrPks) {
            if (o instanceof DynamicObject) {
                entities.add((DynamicObject) o);
            } else {
                DynamicObject loaded = Store.loadSingle(entityName, o);
                if (loaded != null) {
                    entities.add(loaded);
                }
            }
        }
        return Operations.execute(operationKey, entityName, entities.toArray(new DynamicObject[0]), option);
    }
}
