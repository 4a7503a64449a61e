/*
 * Clears a row's expense item when that item is not available to a given cost company. The method
 * is static, so other code calls it with the row index and the model once that row's company has
 * changed; a null item or a null company skips the check.
 */
package kd.fi.er.formplugin.daily.reimctl;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Quota application bill: the expense items of its rows.
 */
public class ErApplyReimburseAmountNewPlugin extends AbstractBillPlugIn {

    private static final String EXPENSE_ITEM_ENTITY = "er_expenseitemedit";

    /**
     * 费用承担公司变更后，该行费用项目在新公司不可用时清空
     */
    public static void checkExpenseItemValid(Long costCompanyId, int rowIndex, IDataModel model) {
        DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", rowIndex);
        if (expenseItem == null || costCompanyId == null) {
            return;
        }
        // The base-data filter limits expense items to those the company may use. The added id
        // condition makes exists answer for this one item, and a false answer empties the field.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(EXPENSE_ITEM_ENTITY, costCompanyId);
        filter.and(new QFilter("id", "=", expenseItem.getPkValue()));
        if (!QueryServiceHelper.exists(EXPENSE_ITEM_ENTITY, new QFilter[]{filter})) {
            model.setValue("expenseitem", null, rowIndex);
        }
    }
}
