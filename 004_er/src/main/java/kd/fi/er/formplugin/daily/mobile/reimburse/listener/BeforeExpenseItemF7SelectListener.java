/*
 * Filters the expense item picker for a fixed set of expense item fields. It first reads the cost
 * department and cost company of the field's row, or of the header. On a mobile view with the
 * "mobile_expenseitem_treeview" config on, it cancels the standard picker and opens a floating
 * mobile list. Otherwise it narrows the standard list to leaf items related to the bill number and
 * cost department, plus items taken from an upstream bill. getCostOrgIDByView runs first on each
 * select because it also sets costDeptPkId, which the filter branch reads.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class BeforeExpenseItemF7SelectListener implements BeforeF7SelectListener {

    private IFormView view;

    /**
     * Passed both as formIdSign to the mobile list and to getRelExpItemsFilter.
     */
    private String number;

    /**
     * Only compared with "travelcostdept" to choose the trip reimbursement filter branch.
     */
    private String entryCostDeptKey;

    public BeforeExpenseItemF7SelectListener(IFormView view, String number, String entryCostDeptKey) {
        this.view = view;
        this.number = number;
        this.entryCostDeptKey = entryCostDeptKey;
    }

    /**
     * Set on every accepted select by getCostOrgIDByView, and initially by the deprecated
     * constructor.
     */
    private Long costDeptPkId;

    private void setCostDeptPkId(Long costDeptPkId) {
        this.costDeptPkId = costDeptPkId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        // Any property outside this list returns at once, leaving the picker unchanged.
        if (!"expenseitem".equals(propName) && !"tripexpenseitem".equalsIgnoreCase(propName)
            && !"headexpenseitem".equals(propName) && !"travelexpenseitem".equals(propName)
            && !"entryexpenseitem".equals(propName) && !"entrytravelexpenseitem".equals(propName)) {
            return;
        }
        Map<String, Long> costorgMap = getCostOrgIDByView(view, propName, event.getRow());
        if (view instanceof IMobileView && ErStdConfig.getBoolean("mobile_expenseitem_treeview")) {
            // Cancelling stops the standard F7; the floating list replaces it and reports the
            // choice through a close callback keyed to this field.
            event.setCancel(true);
            MobileFormShowParameter para = new MobileFormShowParameter();
            para.setFormId("er_expenseitem_mobilelist");
            para.getOpenStyle().setShowType(ShowType.Floating);
            para.setCustomParam("entityId", "er_expenseitemedit");
            para.setCustomParam("formIdSign", number);
            para.setCustomParam("costOrgId", costorgMap.get("costDeptId"));
            para.setCustomParam("costcompanyId", costorgMap.get("costCompanyId"));
            // 员工费用承担部门费用承担地点为差旅时不显示差旅费用类型
            DynamicObject company = (DynamicObject)view.getModel().getValue("company");
            List<String> empCltList = SystemParamterUtil.getEmpCltBillList((Long)company.getPkValue());
            List<String> deptCltList = SystemParamterUtil.getDeptCltBillList((Long)company.getPkValue());
            // Each flag is true when the company's bill list lacks "2", and the mobile list
            // receives the flags as they are.
            boolean empNotContainsTrip = !empCltList.contains("2");
            boolean deptNotContainsTrip = !deptCltList.contains("2");
            para.setCustomParam("empNotContainsTrip", empNotContainsTrip);
            para.setCustomParam("deptNotContainsTrip", deptNotContainsTrip);
            CloseCallBack closeCallBack = new CloseCallBack();
            closeCallBack.setControlKey(event.getProperty().getName());
            para.setCloseCallBack(closeCallBack);
            view.showForm(para);
        } else {
            Long enrtryCostDept;
            ListShowParameter cardF7Param = (ListShowParameter)event.getFormShowParameter();
            QFilter treeFilter = null;
            // The row's travel cost department is used only for trip reimbursements with entry key
            // travelcostdept, a stdbilltype field whose number is er_tripreimbursebill_BT_S, and a
            // non-null department id. All other cases use costDeptPkId.
            if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())
                && StringUtils.equals("travelcostdept", entryCostDeptKey)
                && view.getModel().getProperty("stdbilltype") != null
                && StringUtils.equals(
                ((DynamicObject)view.getModel().getValue("stdbilltype")).getString("number"),
                "er_tripreimbursebill_BT_S") && (enrtryCostDept = costorgMap.get("costDeptId")) != null) {
                treeFilter = ExpenseItemServiceHelper.getRelExpItemsFilter(number, enrtryCostDept);
            } else {
                treeFilter = ExpenseItemServiceHelper.getRelExpItemsFilter(number, costDeptPkId);
            }
            // Upstream bill items are OR-ed into the related item filter, so they stay selectable
            // even outside the related set.
            List<Long> expenseItemId = getUpBillExpItemId(view);
            if (expenseItemId != null) {
                treeFilter.or(new QFilter("id", "in", expenseItemId));
            }
            cardF7Param.getListFilterParameter().getQFilters().add(treeFilter);
            // Leaves only, added as a separate filter alongside the item filter.
            cardF7Param.getListFilterParameter().getQFilters().add(QFilter.of("isleaf=?", Boolean.TRUE));
            // The same filter is also serialized into a "treeFilter" custom param for the opened
            // list.
            cardF7Param.setCustomParam("treeFilter", treeFilter.toSerializedString());
        }
    }

    /**
     * For non-PC views opened from a parent page, the parent page's model is read instead of this
     * view's. The helper result is taken when the model has both writeoffapply and writeoffmoney
     * fields, and again for share or daily loan bills, where the later call replaces the earlier
     * one. Otherwise an empty list is returned.
     */
    private static List<Long> getUpBillExpItemId(IFormView view) {
        List<Long> result = new ArrayList<>();
        IDataModel model = view.getModel();
        if (!isPCBill(view) && StringUtils.isNotBlank(view.getFormShowParameter().getParentPageId())) {
            model = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()).getModel();
        }
        if (model.getProperty("writeoffapply") != null && model.getProperty("writeoffmoney") != null) {
            result = ExpenseItemServiceHelper.getUpBillExpItemId(model.getDataEntity(true));
        }
        String billType = model.getDataEntity(true).getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isShareBill(billType) || ErEntityTypeUtils.isDailyLoanBill(billType)) {
            result = ExpenseItemServiceHelper.getUpBillExpItemId(model.getDataEntity(true));
        }
        return result;
    }

    /**
     * The property name chooses the source fields. headexpenseitem reads the header costdept and
     * costcompany, and the travel item names read travelcostdept and travelcostcompany at the row.
     * entryexpenseitem reads the _orgrule fields, and every other accepted name reads
     * entrycostdept and entrycostcompany. Both ids start at 0 before these reads.
     */
    private Map<String, Long> getCostOrgIDByView(IFormView view, String propName, int rowIndex) {
        IDataModel model = view.getModel();
        Long costDeptId = 0L;
        Long costCompanyId = 0L;
        if ("headexpenseitem".equals(propName)) {
            costDeptId = ErCommonUtils.getPk(model.getDataEntity().getDynamicObject("costdept"));
            costCompanyId = ErCommonUtils.getPk(model.getDataEntity().getDynamicObject("costcompany"));
        } else if ("travelexpenseitem".equals(propName) || "entrytravelexpenseitem".equals(propName)) {
            if (isPCBill(view)) {
                // On PC bills the travel fields sit in a nested entry, so they are read under the
                // parent entry's current row.
                costDeptId = ErCommonUtils.getPk(model.getValue("travelcostdept", rowIndex));
                costCompanyId = ErCommonUtils.getPk(model.getValue("travelcostcompany", rowIndex));
            } else {
                costDeptId = ErCommonUtils.getPk(model.getValue("travelcostdept", rowIndex));
                costCompanyId = ErCommonUtils.getPk(model.getValue("travelcostcompany", rowIndex));
            }
        } else if ("entryexpenseitem".equals(propName)) {
            costDeptId = ErCommonUtils.getPk(model.getValue("entrycostdept_orgrule", rowIndex));
            costCompanyId = ErCommonUtils.getPk(model.getValue("entrycostcompany_orgrule", rowIndex));
        } else {
            costDeptId = ErCommonUtils.getPk(model.getValue("entrycostdept", rowIndex));
            costCompanyId = ErCommonUtils.getPk(model.getValue("entrycostcompany", rowIndex));
        }
        // Stores the department for the non-travel filter branch in beforeF7Select.
        this.setCostDeptPkId(costDeptId);
        Map<String, Long> costorgMap = new HashMap<>();
        costorgMap.put("costDeptId", costDeptId);
        costorgMap.put("costCompanyId", costCompanyId);
        return costorgMap;
    }

    /**
     * A form whose model type is "bill", compared case-insensitively, counts as a PC bill.
     */
    private static boolean isPCBill(IFormView view) {
        String modelType = view.getFormShowParameter().getFormConfig().getModelType();
        return modelType.equalsIgnoreCase("bill");
    }

    /**
     * Deprecated; always returns a match-all filter.
     */
    @Deprecated
    public QFilter getExpenseItemTreeFilter() {
        return new QFilter("1", "=", 1);
    }

    /**
     * Deprecated; always returns an empty list whatever the department.
     */
    @Deprecated
    public static List<String> exceptRelExpItems(Long costDeptId) {
        return new ArrayList<String>();
    }

    /**
     * Deprecated; entryCostDeptKey stays null, so the travel cost department branch is never
     * taken, and costDeptPkId is reassigned once getCostOrgIDByView runs.
     */
    @Deprecated
    public BeforeExpenseItemF7SelectListener(IFormView view, String number, Long costDeptId) {
        this.view = view;
        this.number = number;
        this.costDeptPkId = costDeptId;
    }

    /**
     * Deprecated; always returns an empty list.
     */
    @Deprecated
    public List<Long> getUpExpenseitemId(IDataModel model, boolean isCurrentView) {
        return new ArrayList<Long>();
    }
}
