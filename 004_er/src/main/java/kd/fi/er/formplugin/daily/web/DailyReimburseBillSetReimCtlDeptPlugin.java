package kd.fi.er.formplugin.daily.web;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;

/**
 * Keeps the quota control department (reimctldept) of the expense rows of a daily reimbursement in
 * step with the expense item, the cost department and the applier's company and department: the
 * department whose quota a row uses under department quota control.
 */
public class DailyReimburseBillSetReimCtlDeptPlugin extends AbstractBillPlugIn {

    private static final String EXPENSE_ENTRY = "expenseentryentity";
    private static final String REIMCTLDEPT = "reimctldept";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill fills the control department of every row that lacks one.
        refreshAllReimCtlDept(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // only a bill still being edited gets the missing departments filled
        IDataModel model = this.getModel();
        // A bill without a billstatus field is treated like one still being edited.
        Object billStatus = model.getProperty("billstatus") == null ? null : model.getValue("billstatus");
        if (billStatus == null || "A".equals(billStatus) || "D".equals(billStatus)) {
            refreshAllReimCtlDept(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case "expenseitem":
            case "entrycostdept":
                // Only the row of the first change is recomputed.
                setReimCtlDept(e.getChangeSet()[0].getRowIndex());
                break;
            case "company":
            case "org":
                // A change of the applier's company or department recomputes every row,
                // overwriting departments already set.
                refreshAllReimCtlDept(false);
                break;
            default:
                break;
        }
    }

    /**
     * @param onlyEmpty true: rows that already have a control department keep it
     */
    private void refreshAllReimCtlDept(boolean onlyEmpty) {
        IDataModel model = this.getModel();
        // Bills without the reimctldept field are left untouched.
        if (model.getProperty(REIMCTLDEPT) == null) {
            return;
        }
        int rowCount = model.getEntryRowCount(EXPENSE_ENTRY);
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            // With onlyEmpty false every row is recomputed; with true only rows whose department
            // is still empty.
            if (!onlyEmpty || model.getValue(REIMCTLDEPT, rowIndex) == null) {
                setReimCtlDept(rowIndex);
            }
        }
    }

    private void setReimCtlDept(int rowIndex) {
        IDataModel model = this.getModel();
        // A negative row index means no row to set.
        if (model.getProperty(REIMCTLDEPT) == null || rowIndex < 0) {
            return;
        }
        DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", rowIndex);
        DynamicObject costDept = (DynamicObject) model.getValue("entrycostdept", rowIndex);
        Long deptId = QuotaCtrlUtil.getQuotaCtrlDeptId(expenseItem, costDept, model);
        // A zero or null department id is stored as empty, not as a reference to id 0.
        model.setValue(REIMCTLDEPT, deptId == null || deptId == 0L ? null : deptId, rowIndex);
    }
}
