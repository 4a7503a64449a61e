// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.runtime;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    public Object getBillReports() {
        return null;
    }
    public Set<Object> getTargetBillIds() {
        return null;
    }
    public String getTargetEntityNumber() {
        return null;
    }
    public String getSourceEntityNumber() {
        return null;
    }
    public String getMessage() {
        return null;
    }
    public void release(IRefrencedataProvider refProvider, BillEntityType entityType) {
    }
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider refProvider, BillEntityType entityType) {
        return null;
    }
    public boolean isSuccess() {
        return false;
    }
}
