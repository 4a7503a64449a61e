// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.FunctionManage;

/** A formula to evaluate, with the model it reads and the row it is evaluated on. */
public class ExpressionParameter {
    private final String expression;
    private final RowDataModel rowModel;

    public ExpressionParameter(String expression, RowDataModel rowModel, FunctionManage functions) {
        this.expression = expression;
        this.rowModel = rowModel;
    }

    public void setActiveRow(DynamicObject row) {
        rowModel.setRowContext(row, 0);
    }

    public String getExpression() {
        return expression;
    }

    public RowDataModel getRowModel() {
        return rowModel;
    }
}
