/*
 * Mobile edit form for a travel reimbursement bill. It registers click and card-row listeners and
 * opens three child forms: an expense-item picker, a per-row trip item editor and an expense
 * record list. closedCallBack then dispatches on the returned action id. A picker result opens the
 * row editor for a new row (index -1). An editor result recalculates amounts for the edited row
 * and the bill. A record-list result draws source records into the bill through the conversion
 * service. propertyChanged keeps the loan-check type, receive and unpaid amounts, loan clearing
 * local amounts and untaxed amounts in step. Expense rows sit under the first tripentry row, so
 * most model calls pass parent index 0.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.pool.ExpensePoolUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.pool.botp.model.BotpDrawParam;
import kd.fi.er.formplugin.web.AbstractTripReimburseBillEditNew;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单(新移动端)
 *
 *
 */
public class TripReimburseBillMobNew extends AbstractTripReimburseBillEditNew implements RowClickEventListener {

    private static final String BTN_ADDTRIPITEM = "btn_addtripitem";
    private static final String ER_TRIPITEM_EDIT_MB = "er_tripitem_edit_mb";
    private static final String LAB_ENTRY_DELETE = "lab_entry_delete";
    private static final String LAB_ENTRY_DONE = "lab_entry_done";
    private static final String TRIP = "lab_entry_done";
    /**
     * Action id for the expense-item picker; closedCallBack compares it ignoring case.
     */
    private static final String TRIPEXPENSEACTIONID = "showEspenseItem";
    private static final String RECORDPOOLDRAW = "recordpooldraw";

    /**
     * Form id of the expense record list, also used as its close-callback action id.
     */
    private static final String RECORDLIST = "er_trip_pool_list_card_mb";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_ADDTRIPITEM, LAB_ENTRY_DELETE, LAB_ENTRY_DONE, RECORDPOOLDRAW);
        // The grid under key entryentity must exist; its row clicks arrive in entryRowClick.
        AbstractGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BTN_ADDTRIPITEM:
                openTripExpneseF7SelectView();
                break;
            case LAB_ENTRY_DELETE:
                // "1" puts the card entry into delete mode; LAB_ENTRY_DONE resets it to "0".
                getModel().setValue("editentry", "1");
                break;
            case LAB_ENTRY_DONE:
                getModel().setValue("editentry", "0");
                break;
            case RECORDPOOLDRAW:
                openSelectRecordList();
                break;
            default:
                break;
        }
    }

    protected void openTripExpneseF7SelectView() {
        Map<String, Object> mapCustomParam = Maps.newHashMapWithExpectedSize(1);
        // Precondition: company must be filled in, because its primary key is read directly as a
        // Long.
        Long companyId = (Long) ((DynamicObject) getModel().getValue("company")).getPkValue();
        TripReimburseConsumcordPlugin.openTripExpneseF7SelectView(this, getView(), mapCustomParam, companyId,
                TRIPEXPENSEACTIONID);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry source = (CardEntry) evt.getSource();
        // Only rows of the expense card entry open the editor; other card entries are ignored.
        if ("entryentity".equals(source.getEntryKey())) {
            openSecondView(evt.getRow());
        }

    }

    protected void openSecondView(int rowIndex) {
        this.openSecondView(rowIndex, null);
    }

    /**
     * rowIndex -1 with an expense item id opens the editor for a new row; a non-negative index
     * with no item id edits that existing row.
     */
    protected void openSecondView(int rowIndex, Object tripExpenseItemId) {
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        param.put("index", Integer.valueOf(rowIndex));
        param.put("tripexpenseitem", tripExpenseItemId);
        paramMap.put("formId", getTripitemEditForm());
        paramMap.put("formType", "5");
        ShowPageUtils.setFormStatusToCustomParam(param, this.getView());
        paramMap.put("customParam", param);
        // closedCallBack matches the returned action id against getTripitemEditForm(), so a
        // subclass that overrides the form id is still routed correctly.
        paramMap.put("needCallBack", Boolean.TRUE);
        // Hook for subclasses to change the parameters before the page is shown; here it does
        // nothing.
        this.doParamMap(paramMap);
        ShowPageUtils.showPage(paramMap, this);

    }

    /**
     * 参数设置
     *
     * @param paramMap 参数
     */
    protected void doParamMap(Map<String, Object> paramMap) {

    }

    protected String getTripitemEditForm() {
        return ER_TRIPITEM_EDIT_MB;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (getTripitemEditForm().equalsIgnoreCase(event.getActionId())) {
            // The editor is expected to return a map. When "index" is not an Integer, the per-row
            // recalculation is skipped but the bill-level totals below still run.
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            Object index = returnData.get("index");
            if (index instanceof Integer) {
                Integer rowindex = (Integer) index;
                // The approved amount of the edited row starts equal to its entered amount; for
                // example, an entered 300 makes the approved amount 300.
                getModel().setValue("orientryappamount", getModel().getValue("orientryamount", rowindex.intValue()), rowindex.intValue(), 0);
                // 设置默认可抵扣。
                this.setDefaultApproveTax(rowindex, 0);
                // These recalculations run only after the row's approved amount and approved tax
                // have been set: reimburse amount, price, in/out amounts, pay amount, then the
                // untaxed approved total.
                AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(), 0, Lists.newArrayList(rowindex), false);
                AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity", "orientryappamount", rowindex, 0, "currency", ChangeField.All);
                AmountChangeUtil.updateInOutAmount(this.getModel(), rowindex, 0, ChangeField.All);
                AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), (String) getModel().getValue("loanchecktype"));
                CalculateTripSumUtil.calculateAppnotaxamount(this.getView(), 0);
            }
            TripReimburseFormPluginUtil.afterEditTrip(this, this.getModel());
            CalculateTripSumUtil.calculate(this.getModel().getDataEntity(true), null);

            // Each loan clearing row's loanclearamount is pushed to the screen again after the
            // bill totals are recalculated.
            int entryRowCount = this.getModel().getEntryRowCount("clearloanentry");
            for (int i = 0; i < entryRowCount; i++) {
                this.getView().updateView("loanclearamount", i);
            }
        } else if (TRIPEXPENSEACTIONID.equalsIgnoreCase(event.getActionId())) {
            //打开差旅消费事项卡片（新增）
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) event.getReturnData();
            // A cancelled or empty selection does nothing; only the first selected key is passed
            // on.
            if (selectRows != null && selectRows.size() > 0) {
                this.openSecondView(-1, selectRows.getPrimaryKeyValues()[0]);
            }

        } else if (RECORDLIST.equalsIgnoreCase(event.getActionId())) {

            Object returnObj = event.getReturnData();
            // Any other return value skips the draw, but pay and receive amounts are still
            // refreshed.
            if (returnObj instanceof BotpDrawParam) {
                BotpDrawParam bdp = (BotpDrawParam) returnObj;
                this.drawRecordToTripNew(bdp);
            }

            //支付金额、收款金额需要更新
            String loanType = (String) this.getModel().getValue("loanchecktype");
            AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), loanType);
            AmountChangeUtil.refreshReceiveAmount(this.getView(), this.getModel(), (BigDecimal) this.getModel().getValue("encashamount"), loanType);

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, for both the value and the row index.
        Object propValue = e.getChangeSet()[0].getNewValue();

        String loanType = (String) this.getModel().getValue("loanchecktype");
        // The loan-check type is filled lazily from the company when blank; with no company it
        // stays blank.
        if (StringUtils.isEmpty(loanType)) {
            Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
            if (companyId != null) {
                loanType = (String) ErCommonUtils.getLoanCheckType(companyId);
                this.getModel().setValue("loanchecktype", loanType);
            }
        }
        // The new receive amount also becomes the unpaid amount.
        if ("encashamount".equals(propName)) {
            // 其他收款金额改变时，刷新借款信息列表已收款、未收款金额
            AmountChangeUtil.refreshReceiveAmount(this.getView(), this.getModel(), (BigDecimal) e.getChangeSet()[0].getNewValue(), (String) this.getModel().getValue("loanchecktype"));

            // 未付金额取收款金额
            this.getModel().setValue("notpayamount", (BigDecimal) propValue);

        } else if (StringUtils.equals(propName, "loanclearoriamount")) {
            // 还款原币变化时，重新计算还款本位币
            IDataModel model = this.getModel();
            ChangeData[] valueSet = e.getChangeSet();
            int rowIndex = valueSet[0].getRowIndex();
            loanType = (String) model.getValue("loanchecktype");
            // 勾选了报销一并还款
            if (StringUtils.equals("1", loanType)) {
                // The write happens between beginInit and endInit, so the view row is refreshed
                // explicitly afterwards.
                model.beginInit();
                AmountUtils.refreshCurrAmount(model, (BigDecimal) propValue, "loanclearamount", "loanexchangerate",
                        "loanentryquotetype", rowIndex);
                model.endInit();
                this.getView().updateView("loanclearamount", rowIndex);
            }
        } else if (StringUtils.equals(propName, "taxamount")) {
            // A tax change recalculates the row's deductible tax and untaxed amount, using both
            // the row and parent indexes.
            refreshNotaxAmount(e.getChangeSet()[0].getRowIndex(), e.getChangeSet()[0].getParentRowIndex());
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if ("entryentity".equals(e.getEntryProp().getName())) {
            // 根据有无分录行控制编辑标签
            this.entryPageRule();
            // After an expense row is deleted, the reimburse amount is recalculated for row 0,
            // then the trip edit handling and bill totals run as after an edit.
            AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(), 0, Lists.newArrayList(0), false);
            TripReimburseFormPluginUtil.afterEditTrip(this, this.getModel());
            CalculateTripSumUtil.calculate(this.getModel().getDataEntity(true), null);
        }
    }

    /**
     * 根据分录行数控制删除、完成标签的显示
     */
    protected void entryPageRule() {
        int index = this.getModel().getEntryRowCount("entryentity");
        // With no rows left, delete mode is switched off and both labels are hidden; otherwise
        // both labels show.
        if (index == 0) {
            // 无分录时退出编辑状态
            this.getModel().setValue("editentry", "0");
            this.getView().setVisible(Boolean.FALSE, LAB_ENTRY_DELETE, LAB_ENTRY_DONE);
        } else {
            this.getView().setVisible(Boolean.TRUE, LAB_ENTRY_DELETE, LAB_ENTRY_DONE);
        }
    }

    @Override
    protected String getBillTypeId() {
        return "994703198491204608";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
        // Runs after binding, so the row count reflects the loaded bill.
        entryPageRule();
        ExpensePoolUtil.afterPushRefreshBillInfo(this.getView());
        initDeptAndPostionLab();
    }

    private void initDeptAndPostionLab() {
        //申请人部门名称及岗位
        DynamicObject deptDO = (DynamicObject) getModel().getValue("org");
        // Each label is filled only when its value exists; the position shows its value in the
        // current locale.
        if (deptDO != null) {
            Label deptLab = (Label) this.getControl("lab_dept");
            deptLab.setText(deptDO.getString("name"));
        }
        ILocaleString position = (ILocaleString) getModel().getValue("applierpositionstr");
        if (position != null) {
            Label positionLab = (Label) this.getControl("lab_position");
            positionLab.setText(position.getLocaleValue());
        }
    }

    /**
     * 设置默认可抵扣。
     *
     * @param rowIndex
     * @param parentIndex
     */
    private void setDefaultApproveTax(int rowIndex, int parentIndex) {
        IDataModel model = this.getModel();
        // Approved tax starts equal to the row's tax amount, including when that is null.
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
        model.setValue("approvetax", taxAmount, rowIndex, parentIndex);
    }


    /**
     * 除税额计算
     *
     * @param rowIndex
     * @param parentIndex
     */
    private void refreshNotaxAmount(int rowIndex, int parentIndex) {
        IDataModel model = this.getModel();
        BigDecimal orientryAmount = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
        // Deductible tax is set before the null defaults are applied, so it receives the raw tax
        // value.
        refreshDeductibletax(model, taxAmount, rowIndex, parentIndex);
        orientryAmount = ObjectUtils.defaultIfNull(orientryAmount, BigDecimal.ZERO);
        taxAmount = ObjectUtils.defaultIfNull(taxAmount, BigDecimal.ZERO);
        // Untaxed = amount − tax; for example, 106 − 6 = 100. A null amount counts as zero, so tax
        // 6 gives −6.
        BigDecimal noTaxAmount = orientryAmount.subtract(taxAmount);
        model.setValue("notaxamount", noTaxAmount, rowIndex, parentIndex);
    }

    private void refreshDeductibletax(IDataModel dataModel, BigDecimal taxAmount, int index, int parentIndex) {
        // The offset flag is unboxed, so it must not be null. When true, deductible tax equals the
        // tax (6 → 6); otherwise it is zero.
        if ((Boolean) dataModel.getValue("offset", index, parentIndex)) {
            dataModel.setValue("deductibletax", taxAmount, index, parentIndex);
        } else {
            dataModel.setValue("deductibletax", BigDecimal.ZERO, index, parentIndex);
        }
    }

    /**
     * 新版弹框选消费记录回写
     */
    private void drawRecordToTripNew(BotpDrawParam bdp) {
        // 构建参数
        DrawArgs drawArg = new DrawArgs("er_expense_recordbill",
                "er_tripreimbursebill",
                "1321563225497779200",
                bdp.getSelectedRowsColl(),
                getView().getPageId());
        drawArg.setAppId("18X6P1ZSXS44");
        // Draws the selected source records into the target bill type using the given rule id,
        // selected rows and this page.
        ConvertOperationResult result = ConvertServiceHelper.draw(drawArg);
        // 执行结果处理
        List<DynamicObject> dataEntitysDyn = new ArrayList<>();
        // On failure the list stays empty and nothing is pushed, but the bill info and view are
        // still refreshed.
        if (result.isSuccess()) {
            final IRefrencedataProvider refProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType entityType) {
                    // Loads the referenced data of the target objects while they are being built.
                    BusinessDataReader.loadRefence(dataEntitys, entityType);
                }
            };
            List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider,
                    (BillEntityType) getModel().getDataEntityType());
            dataEntitysDyn.addAll(dataEntitys);
            // 释放快照
            result.release(refProvider, (BillEntityType) getModel().getDataEntityType());
        }
        for (DynamicObject bill : dataEntitysDyn) {
            ((IBillModel) getModel()).push(bill);
        }

        ExpensePoolUtil.afterDrawRefreshBillInfo(getView());
        this.getView().updateView();
    }

    //打开消费记录列表，弹出新页面
    private void openSelectRecordList() {
        BotpDrawParam bdp = new BotpDrawParam();
        bdp.setSourceEntityNumber("er_expense_recordbill");
        bdp.setTargetEntityNumber("er_tripreimbursebill");

        // Collects the source record ids already on the expense rows so the list knows what is
        // already chosen. This requires at least one tripentry row, and duplicate ids collapse
        // into one.
        Set<Long> selectRecord = getModel().getDataEntity(true).getDynamicObjectCollection(
                "tripentry").get(0).getDynamicObjectCollection("entryentity")
                .stream().map(item -> item.getLong("wbsrcbillid"))
                .collect(Collectors.toSet());
        bdp.setSrcSelectedRecordId(selectRecord);

        FormModel formModel = new FormModel(RECORDLIST,
                ResManager.loadKDString("选择费用记录",
                        "TripReimburseBillMobNew_0",
                        "fi-er-formplugin",
                        new Object[0]),
                "5", true);
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        // The RECORDLIST action id routes the list's result back to closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, RECORDLIST));
        formShowParameter.setCustomParam("botpDrawParam", bdp);
        formShowParameter.setCustomParam("checkRightAppId", "exp");
        // The applicant and cost company primary keys are passed to the list as context.
        formShowParameter.setCustomParam("applicant", ErCommonUtils.getPk(getModel().getValue("applier")));
        formShowParameter.setCustomParam("costCompany", ErCommonUtils.getPk(getModel().getValue("costcompany")));
        this.getView().showForm(formShowParameter);
    }
}
