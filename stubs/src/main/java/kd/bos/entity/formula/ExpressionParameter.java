// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.FunctionManage;

public class ExpressionParameter {
    public void setActiveRow(DynamicObject bill) {
    }
    public ExpressionParameter(String mapdesign, RowDataModel rowModel, FunctionManage functionManage) {
    }
}
