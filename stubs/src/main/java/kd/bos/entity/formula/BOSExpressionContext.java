// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.formula;

/** Where a formula's variables are read. */
public class BOSExpressionContext {
    private final RowDataModel rowModel;

    public BOSExpressionContext(RowDataModel rowModel) {
        this.rowModel = rowModel;
    }

    public RowDataModel getRowModel() {
        return rowModel;
    }
}
