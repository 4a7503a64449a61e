// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataModel {
    public void tryGetValue(String field, OutValue<Object> value) {
    }
    public void setRowContext(DynamicObject entryRowEntity, int row) {
    }
    public void setRowContext(DynamicObject bill) {
    }
    public RowDataModel(String function, Object type) {
    }
}
