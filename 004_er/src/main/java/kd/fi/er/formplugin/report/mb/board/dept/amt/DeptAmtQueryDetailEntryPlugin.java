/*
 * Shows a department amount report as entry rows on mobile and opens a used-amount detail for a
 * clicked row. afterCreateNewData reads the JSON rows that ReportDataProcessCenter holds under
 * "amt.report.datas" for the parent view and writes one entry row per map. The term columns come
 * either from term fields or from year fields, depending on whether the form id ends with "_year".
 * registerListener makes this plugin the row click listener of "entryentity". A click on a row
 * whose used amount this year is above zero opens the floating, view-only form
 * "er_reimctl_usedetail_mb" with a QuotaAmountBO built from that row's department, expense item,
 * year and currency.
 */
package kd.fi.er.formplugin.report.mb.board.dept.amt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.report.mb.util.ReportDataProcessCenter;

public class DeptAmtQueryDetailEntryPlugin extends AbstractMobFormPlugin implements RowClickEventListener {

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        BigDecimal thisYearUsedAmount = (BigDecimal)getModel().getValue("thisyearusedamount", evt.getRow());
        // Only rows with a used amount above zero open the detail; rows at zero or below do
        // nothing.
        if (BigDecimal.ZERO.compareTo(thisYearUsedAmount) < 0) {
            Object value = getModel().getValue("datayear", evt.getRow());
            // datayear is parsed through toString, so either a number or a numeric string works.
            showReimburseAmountUseDetail(evt.getRow(), Integer.parseInt(value.toString()));
        }
    }

    private void showReimburseAmountUseDetail(int rowindex, int year) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        /*M端统一标题为已用额度*/
        showParameter
            .setCaption(ResManager.loadKDString("已用额度", "EmployeeAmountQueryListMob_14", "fi-er-formplugin"));
        showParameter.setFormId("er_reimctl_usedetail_mb");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setHasRight(true);
        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        // The row's department id serves as both the company id and the user-or-department id of
        // the query.
        Long deptId = ErCommonUtils.getPk(getModel().getValue("deptid", rowindex));
        reimAmountBO.setCompanyId(deptId);
        QuotaCtrlUtil.genQuotaExpItem(reimAmountBO,ErCommonUtils.getPk(getModel().getValue("expenseitemid", rowindex)));
        List<String> deptCltList = new ArrayList<>();
        // The same list "1", "2", "3" is used for both the employee and the department control
        // bill types.
        deptCltList.add("1");
        deptCltList.add("2");
        deptCltList.add("3");
        reimAmountBO.setEmpCtlBill(deptCltList);
        reimAmountBO.setDeptCtlBill(deptCltList);
        reimAmountBO.setHappenYear(year);
        reimAmountBO.setUserOrDeptId(deptId);
        // The currency parameter is read for this department, and the row's currency is passed as
        // both of the last two arguments.
        String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(deptId);
        Long currency = ErCommonUtils.getPk(getModel().getValue("currency", rowindex));
        QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency,currency,currency);
        // The usage form receives the query bean together with a flag marking the query as a
        // department amount.
        showParameter.setCustomParam("isDeptAmount", true);
        showParameter.setCustomParam("reimAmountQueryBean", reimAmountBO);
        this.getView().showForm(showParameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        System.out.println(evt.getSource());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        System.out.println(evt.getSource());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        if (Objects.nonNull(parentView)) {
            String data = ReportDataProcessCenter.getData("amt.report.datas", parentView);
            if (Objects.nonNull(data)) {
                // The JSON is parsed as a plain List and cast, with each element taken as a map of
                // one report row's fields.
                List<Map<String, Object>> chartDatas = (List<Map<String, Object>>)SerializationUtils.fromJsonString(data, List.class);
                if (!chartDatas.isEmpty()) {
                    this.getModel().beginInit();
                    // Rows are created in one batch, and each value is written to the index
                    // returned for its row rather than to the loop counter.
                    int[] batchCreateNewEntryRow = this.getModel().batchCreateNewEntryRow("entryentity", chartDatas.size());
                    for (int rowIndex = 0; rowIndex < chartDatas.size(); rowIndex++) {
                        // "row" is a 1-based sequence number shown in the grid.
                        this.getModel().setValue("row", rowIndex + 1, batchCreateNewEntryRow[rowIndex]);
                        this.getModel().setValue("expenseitemname", chartDatas.get(rowIndex).get("expenseitem"), batchCreateNewEntryRow[rowIndex]);
                        this.getModel().setValue("expenseitemid", chartDatas.get(rowIndex).get("expenseitemid"), batchCreateNewEntryRow[rowIndex]);
                        this.getModel().setValue("reimburseamountctl", chartDatas.get(rowIndex).get("reimburseamountctlmethod"), batchCreateNewEntryRow[rowIndex]);
                        this.getModel().setValue("currency", chartDatas.get(rowIndex).get("currency"), batchCreateNewEntryRow[rowIndex]);
                        this.getModel().setValue("deptid", chartDatas.get(rowIndex).get("dept"), batchCreateNewEntryRow[rowIndex]);
                        this.getModel().setValue("datayear", chartDatas.get(rowIndex).get("datayear"), batchCreateNewEntryRow[rowIndex]);
                        // For a form id ending in "_year", thisterm takes totalamount and
                        // thistermbalance takes thisYearUsedAmount; otherwise they take
                        // thisTermAmount and thisTermBalanceAmount.
                        String termField = "thisTermAmount";
                        String balanceField = "thisTermBalanceAmount";
                        String formId = this.getView().getFormShowParameter().getFormId();
                        boolean year = formId.endsWith("_year");
                        if (year) {
                            termField = "totalamount";
                            balanceField = "thisYearUsedAmount";
                        }
                        this.getModel().setValue("thisterm", chartDatas.get(rowIndex).get(termField), batchCreateNewEntryRow[rowIndex]);
                        this.getModel().setValue("thistermbalance", chartDatas.get(rowIndex).get(balanceField), batchCreateNewEntryRow[rowIndex]);
                        // thisyearusedamount is always filled from thisYearUsedAmount, and
                        // entryRowClick tests this value before opening the detail.
                        this.getModel().setValue("thisyearusedamount", chartDatas.get(rowIndex).get("thisYearUsedAmount"), batchCreateNewEntryRow[rowIndex]);
                    }
                    // Values are set inside beginInit/endInit, and updateView then refreshes the
                    // grid so the client shows the new rows.
                    this.getModel().endInit();
                    this.getView().updateView("entryentity");
                }
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
    }
}
