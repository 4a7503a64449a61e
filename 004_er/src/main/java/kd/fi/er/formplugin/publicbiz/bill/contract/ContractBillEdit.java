/*
 * Form plugin for the contract bill. It wires click and hyperlink handlers and fills defaults on a
 * new bill. After binding a pushed bill, it sets the change type from the parent page's cached
 * operation, copies party B from the first project row, and recomputes write-off amounts. Field
 * edits in propertyChanged cascade through the amounts: row expense amounts feed the header
 * totals, and pay percent times the prorata amount gives each row's expense amount. The operation
 * and row handlers block frozen-state actions, guard the party rows and keep the totals in step.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.field.writeoffmoney.ContractProjectWriteOffFields;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ContractBillEdit extends AbstractBillPlugIn implements ClickListener, ICloseCallBack, HyperLinkClickListener {

    /**
     * Both entry grids share this plugin as their hyperlink listener, and hyperLinkClick tells
     * them apart by field name. The contract-party picker filter is set here once, through
     * ContractUtil.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"contractsconn", "wbsrcbillno"});
        EntryGrid entryGrid = (EntryGrid)this.getControl("projectentryentity");
        if (!ObjectUtils.isEmpty(entryGrid)) {
            entryGrid.addHyperClickListener(this);
        }

        EntryGrid expentryGrid = (EntryGrid)this.getControl("expenseentryentity");
        if (!ObjectUtils.isEmpty(expentryGrid)) {
            expentryGrid.addHyperClickListener(this);
        }

        ContractUtil.setContractPartF7Filter(this.getModel(), this.getView());
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ContractUtil.setCurrency(this.getModel());
        ContractUtil.setDefaultParty(this.getView());
        this.setWriteOffType();
    }

    /**
     * Stores the company's er010 parameter in writeofftype for whatever company the bill currently
     * holds. Later projectwriteoffamount edits compare this value with "2".
     */
    private void setWriteOffType(){
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        String writeType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "er010");
        this.getModel().setValue("writeofftype", writeType);
    }

    private String getWriteOffType(){
        return (String)this.getModel().getValue("writeofftype");
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        ContractUtil.setPartyEntry(this.getView());
        ContractUtil.refreshHeadContacts(this.getView(), e);
        String opType = "";
        // The change operation chosen on the parent page is read from that page's cache under the
        // key "changeoOpType". If there is no parent view or the value is blank, it defaults to
        // bar_changea.
        IFormView parentview = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentview != null && parentview.getPageCache() != null) {
            opType = parentview.getPageCache().get("changeoOpType");
        }

        if (StringUtils.isBlank(opType)) {
            opType = "bar_changea";
        }

        IDataModel model = this.getModel();
        // The dirty flag is captured before the defaults below, so that filling them in does not
        // leave an untouched bill marked as edited.
        boolean dataChanged = model.getDataChanged();
        Boolean isPush = model.getDataEntity().getDataEntityState().isPushChanged();
        String detailType = (String)model.getValue("detailtype");
        // Only a pushed change bill gets a change type. bar_changea maps to A and also clears the
        // expense amounts, bar_changeb maps to B, bar_changec to C, and both bar_changed keys to
        // D. Any other key leaves changetype as it was.
        if (isPush && detailType.equalsIgnoreCase("biztype_changebill")) {
            switch(opType) {
                case "bar_changea":
                    model.setValue("changetype", "A");
                    ContractUtil.clearExpAmount(model, view);
                    break;
                case "bar_changeb":
                    model.setValue("changetype", "B");
                    break;
                case "bar_changec":
                    model.setValue("changetype", "C");
                    break;
                case "bar_changed":
                case "bar_changed_frame":
                    model.setValue("changetype", "D");
            }
        }

        // For a pushed bill with project rows, the unit of project row 0 becomes the party at row
        // index 1 (the row afterAddRow marks with signcontract "1") and the header partb.
        if (isPush && this.getModel().getEntryRowCount("projectentryentity") > 0) {
            Object unit = this.getModel().getValue("projectwunit", 0);
            if (unit != null) {
                this.getModel().setValue("contractparty", unit, 1);
                this.getModel().setValue("partb", unit);
            }
        }

        // The flag is reset only when the bill was clean before; a bill that was already dirty
        // stays dirty.
        if (!dataChanged) {
            model.setDataChanged(dataChanged);
        }

        AdvContainer projectContainer = (AdvContainer)this.getControl("advconapproject");
        int entryRowCount = this.getModel().getEntryRowCount("projectentryentity");
        // The project panel is folded when the project entry has no rows and opened otherwise; the
        // term panel below follows the same rule for termentry.
        if (entryRowCount < 1) {
            projectContainer.setCollapse(true);
        } else {
            projectContainer.setCollapse(false);
        }

        int itemRowCount = this.getModel().getEntryRowCount("termentry");
        AdvContainer advconap32 = (AdvContainer)view.getControl("advconap32");
        if (itemRowCount > 0) {
            advconap32.setCollapse(false);
        } else {
            advconap32.setCollapse(true);
        }

        // Pushed stop bills keep their write-off amounts as bound; every other pushed bill has
        // them recomputed.
        if (isPush && !detailType.equals("biztype_stopbill")) {
            ContractUtil.refreshWriteOffAmount(this.getModel(), ContractProjectWriteOffFields.getInstance());
        }

        // The end date is limited by the start date and the change date by the sign date. The
        // framework-contract controls follow the current flag.
        ContractUtil.controlEndDate(model, model.getValue("startdate"), (DateEdit)this.getControl("enddate"));
        ContractUtil.setFrameworkcontractChange(model, this.getView(), (Boolean)this.getModel().getValue("frameworkcontract"));
        ContractUtil.controlEndDate(model, model.getValue("signdate"), (DateEdit)this.getControl("changedate"));
    }

    public void click(EventObject e) {
        super.click(e);
        // The sources are the text controls registered as click targets. Only contractsconn
        // triggers an operation, selectcontracts, and afterDoOperation copies its result into the
        // header.
        String key = ((TextEdit)e.getSource()).getKey();
        switch(key) {
            case "contractsconn":
                this.getView().invokeOperation("selectcontracts");
                break;
            default:
                break;
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so rowIndex, oldValue and newValue all
        // come from that one row.
        int rowIndex = valueSet[0].getRowIndex();
        Object oldValue = valueSet[0].getOldValue();
        Object newValue = valueSet[0].getNewValue();
        boolean isCountByExpense = true;
        String writeType;
        IDataModel model = this.getModel();
        BigDecimal paypercent = BigDecimal.ZERO;
        BigDecimal expenseamount = BigDecimal.ZERO;
        switch(propName) {
            case "frameworkcontract":
                // After updating the framework-contract controls, this falls through to default,
                // which only breaks.
                ContractUtil.setFrameworkcontractChange(model, this.getView(), (Boolean)newValue);
            default:
                break;
            case "currexpenseamount":
                // The row's current expense amount becomes its unpaid amount. sumBillAmount then
                // sets three original-currency header totals to the sum of expenseamount.
                model.setValue("expnotpayamount", newValue, rowIndex);
                this.sumBillAmount(model);
                ContractUtil.refreshWriteOffAmount(this.getModel(), ContractProjectWriteOffFields.getInstance());
                break;
            case "orinotpayamount": {
                // Converts the original-currency unpaid amount using the bill's rate, the contract
                // currency's precision and the quote type. The original available amount is the
                // edited amount minus orinonpayamount; for example, 1000 and 200 give 800.
                BigDecimal amount = (BigDecimal)newValue;
                BigDecimal changerate = (BigDecimal)model.getValue("changerate");
                DynamicObject currency = (DynamicObject)model.getValue("contractcurrency");
                int amtprecision = currency.getInt("amtprecision");
                String expquotetype = (String)model.getValue("quotetype");
                BigDecimal currNotPayAmount = AmountUtils.getCurrencyAmount(amount, changerate, amtprecision, expquotetype);
                model.setValue("notpayamount", currNotPayAmount);
                BigDecimal orinonpayAmount = (BigDecimal) model.getValue("orinonpayamount");
                model.setValue("oriavailableamount", amount.subtract(orinonpayAmount));
                break;
            }
            case "oriprojectwriteoffamount":
                ContractUtil.refreshWriteOffCurrAmount(this.getModel(), rowIndex, this.getView());
                break;
            case "expnotpayamount":
                // The header notpayamount becomes the sum of expnotpayamount over all expense
                // rows.
                this.getModel().setValue("notpayamount", AmountUtils.getEntryAmount(this.getModel(), "expenseentryentity", "expnotpayamount"));
                break;
            case "billtaxamount":
                ContractUtil.refreshOriginalAmount(this.getModel(), this.getView());
                break;
            case "contractparty":
                ContractUtil.setHeadPart(this.getModel(), rowIndex, valueSet[0].getNewValue());
                ContractUtil.setTel(this.getModel(), rowIndex);
                // Row 1 is the row marked signcontract "1". Changing its party or party type
                // passes the old value to ContractUtil.deleteProjectEntry.
                if (rowIndex == 1) {
                    ContractUtil.deleteProjectEntry(valueSet[0].getOldValue(), this.getModel());
                }

                this.getView().updateView("partb");
                break;
            case "contractsconn":
                if (StringUtils.isEmpty((String)newValue)) {
                    this.getModel().deleteEntryData("contractrelation");
                }
                break;
            case "partytype":
                ContractUtil.setHeadPart(this.getModel(), rowIndex, this.getModel().getValue("contractparty", rowIndex));
                ContractUtil.clearTel(this.getModel(), rowIndex);
                if (rowIndex == 1) {
                    ContractUtil.deleteProjectEntry(valueSet[0].getOldValue(), this.getModel());
                }
                break;
            case "changetype": {
                // Change-type edits are ignored on apply bills.
                if (model.getValue("detailtype").equals("biztype_applybill")) {
                    return;
                }

                int expcount = model.getEntryRowCount("expenseentryentity");
                int i;
                // Type C disables the listed fields on every expense row. Any other type deletes
                // the rows whose itemfrom is "0", walking from the last row down so that a
                // deletion never shifts the rows still to be visited.
                if (newValue.equals("C")) {
                    i = 0;

                    while(true) {
                        if (i >= expcount) {
                            break;
                        }

                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"paymenttypeid", "happendate", "expenseamount", "taxrate", "taxamount", "orientryamount", "invoicetype", "std_entrycostcenter", "expenseitem", "std_project", "entryproducttype", "assetunit", "num", "exppricewithtax", "entryremark", "payterms"});
                        ++i;
                    }
                } else {
                    for(i = expcount - 1; i >= 0; --i) {
                        if (model.getValue("itemfrom", i).equals("0")) {
                            model.deleteEntryRow("expenseentryentity", i);
                        }
                    }
                }
                break;
            }
            case "expenseamount":
                ContractUtil.refreshWriteOffAmount(this.getModel(), ContractProjectWriteOffFields.getInstance());
                // An edited expense amount refreshes the write-off amounts and is copied into the
                // row's original unpaid amount.
                model.setValue("oriexpnotpayamount", newValue, rowIndex);
                break;
            case "iscurrency":
                this.getModel().setValue("contractcurrency", this.getModel().getValue("currency"));
                break;
            case "startdate":
                ContractUtil.controlEndDate(this.getModel(), newValue, (DateEdit)this.getControl("enddate"));
                break;
            case "changedate": {
                Date signdate = this.getModel().getDataEntity().getDate("signdate");
                Date changedate = (Date)newValue;
                // This only shows a warning; a change date earlier than the sign date is kept.
                if (changedate != null && signdate != null && changedate.before(signdate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("变更日期不能早于签订日期。", "ContractUtil_1", "fi-er-business", new Object[0]));
                }
                break;
            }
            case "entrycostcompany": {
                int entryRowCount = this.getModel().getEntryRowCount("expenseentryentity");
                // After a cost company changes, the row's expense item is cleared when
                // ContractUtil.checkExpenseItem rejects it.
                if (entryRowCount > 0 && !ContractUtil.checkExpenseItem(this.getModel(), this.getView(), rowIndex)) {
                    this.getModel().setValue("expenseitem", null, rowIndex);
                }
                break;
            }
            case "projectwriteoffamount":
                writeType = this.getWriteOffType();
                // Only write-off type "2" passes the edited amount to
                // ContractUtil.changeOriWriteOffAmount for that row.
                if (writeType.equals("2")) {
                    ContractUtil.changeOriWriteOffAmount((BigDecimal)newValue, rowIndex, model);
                }
                break;
            case "orientryamount":
                ContractUtil.refreshOriginalAmount(this.getModel(), this.getView());
                break;
            case "expebalanceamount":
                model.setValue("balanceamount", AmountUtils.getEntryAmount(this.getModel(), "expenseentryentity", "expebalanceamount"));
                break;
            case "contractamount":
                ContractUtil.refreshWriteOffAmount(this.getModel(), ContractProjectWriteOffFields.getInstance());
                ContractUtil.refreshOriginalAmount(this.getModel(), this.getView());
                break;
            case "signdate":
                // A cleared sign date leaves bizdate unchanged.
                if (newValue != null) {
                    model.setValue("bizdate", newValue);
                }
                break;
            case "paybyrata": {
                // Switching prorata mode zeroes both prorata header amounts and every row's pay
                // percent. With no expense rows, it returns after zeroing the header.
                model.setValue("prorataamount", BigDecimal.ZERO);
                model.setValue("proratataxamount", BigDecimal.ZERO);
                DynamicObjectCollection entryEntitys = model.getEntryEntity("expenseentryentity");
                if (entryEntitys.size() == 0) {
                    return;
                }
                for (int i = 0; i < entryEntitys.size(); i++) {
                    model.setValue("paypercent", BigDecimal.ZERO, i);
                }
                break;
            }
            case "paypercent": {
                int entryPrecision = ((DynamicObject) model.getValue("contractcurrency")).getInt("amtprecision");
                paypercent = (BigDecimal) newValue;
                BigDecimal prorataamount = (BigDecimal) model.getValue("prorataamount");
                // Row expense amount = prorataamount × paypercent / 100, rounded half-even to the
                // contract currency's precision. For example, 10000 at 12.5 with precision 2 gives
                // 1250.00.
                expenseamount = prorataamount.multiply(paypercent).divide(BigDecimal.valueOf(100), entryPrecision, RoundingMode.HALF_EVEN);
                model.setValue("expenseamount", expenseamount, rowIndex);
                break;
            }
            case "prorataamount": {
                DynamicObjectCollection entryEntity =
                        model.getEntryEntity("expenseentryentity");
                if (entryEntity.size() == 0) {
                    return;
                }
                //分录精度
                int precision = ((DynamicObject) model.getValue("contractcurrency")).getInt("amtprecision");
                // Recomputes every row with the same formula used for paypercent edits, taking
                // each row's stored percent.
                for (int i = 0; i < entryEntity.size(); i++) {
                    paypercent = (BigDecimal) entryEntity.get(i).get("paypercent");
                    expenseamount = ((BigDecimal) model.getValue("prorataamount")).multiply(paypercent).divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_EVEN);
                    model.setValue("expenseamount", expenseamount, i);
                }
                break;
            }
            case "notpayamount": {
                BigDecimal notpayamount = (BigDecimal) newValue;
                BigDecimal nonpayAmount = (BigDecimal) model.getValue("nonpayamount");
                // availableamount = notpayamount − nonpayamount; for example, 500 and 120 give
                // 380.
                model.setValue("availableamount", notpayamount.subtract(nonpayAmount));
                break;
            }
            case "std_entrycostcenter":
                // A cleared cost center is not passed on to ErCostCenterUtil.
                if (newValue == null || newValue == "") {
                    return;
                }
                ErCostCenterUtil.costEntryCenterChangeContractForPC(this.getView(), newValue, rowIndex);
                break;
            // oriapplyamount has a case label but no action.
            case "oriapplyamount":
        }
    }

    /**
     * Sets the original balance, loanable and unpaid header amounts all to the same value, the sum
     * of expenseamount over the expense rows.
     */
    private void sumBillAmount(IDataModel dataModel) {
        BigDecimal expenseamount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expenseamount");
        dataModel.setValue("oribalanceamount", expenseamount);
        dataModel.setValue("oricanloanamount", expenseamount);
        dataModel.setValue("orinotpayamount", expenseamount);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((FormOperate)e.getSource()).getOperateKey();
        List<String> status = new ArrayList<>();
        // The status goes into a list because ContractUtil.isFrozen takes a list. When a blocked
        // operation is cancelled, the switch below still runs for its key.
        status.add((String)this.getModel().getValue("billstatus"));
        if (ContractUtil.isFrozen(status) && ContractUtil.isFrozenOp(key)) {
            e.setCancel(true);
            String opName = ((FormOperate)e.getSource()).getOperateName().toString();
            this.getView().showTipNotification(String.format(ResManager.loadKDString("冻结状态的单据不允许%1$s。", "ContractBillEdit_3", "fi-er-formplugin", new Object[0]), opName));
        }

        switch(key) {
            case "draw_project":
                // draw_project requires a party B only when the company's supplier-filter
                // parameter is on.
                if (this.getModel().getValue("partb") == null && SystemParamterUtil.getIsPublicUpFilterBySupplier(ErCommonUtils.getPk(this.getModel().getValue("company")))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择乙方。", "ContractBillEdit_2", "fi-er-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "frozen":
                ContractUtil.froze((Long) this.getModel().getDataEntity().getPkValue(), this.getView());
                break;
            case "unfrozen":
                ContractUtil.unFroze((Long) this.getModel().getDataEntity().getPkValue(), this.getView());
                break;
            case "save":
            case "submit":
                // save and submit both run the prorata amount check, which receives the event args
                // along with the model and view.
                ContractUtil.contractPaybyrataCheckAmount(e, this.getModel(), this.getView());
            default:
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch(key) {
            case "selectcontracts":
                // The selected contracts are written to the header, then the case falls through to
                // default.
                ContractUtil.setHeadConnContracts(this.getModel());
            default:
                break;
            case "unfrozen":
                OperationResult opResult = e.getOperationResult();
                // A message appears only when the unfreeze succeeded.
                if (opResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("解冻成功。", "ContractBillList_7", "fi-er-formplugin", new Object[0]));
                }
        }

    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        switch(entryName) {
            case "contractpartyentry": {
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                if (rowDataEntities.length > 0) {
                    for (RowDataEntity rowDataEntity : rowDataEntities) {
                        int rowIndex = rowDataEntity.getRowIndex();
                        // A row added at index 1 gets signcontract "1", one of the two values that
                        // beforeDeleteRow refuses to delete.
                        if (rowIndex == 1) {
                            model.setValue("signcontract", "1", 1);
                        }
                    }
                }
                break;
            }
            case "projectentryentity":
                ContractUtil.refreshWriteOffAmount(this.getModel(), ContractProjectWriteOffFields.getInstance());
                break;
            default:
        }

    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        int[] rowIndexs = e.getRowIndexs();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch(entryName) {
            case "expenseentryentity":
                // Framework contracts skip the expense-row deletion checks.
                if ((Boolean)this.getModel().getValue("frameworkcontract")) {
                    return;
                }

                // Every selected row is checked. A change bill may not delete a row whose
                // itemfrom is "1".
                if (model.getValue("detailtype").equals("biztype_changebill")) {
                    for (int rowIndex : rowIndexs) {
                        if ("1".equals(model.getValue("itemfrom", rowIndex))) {
                            view.showTipNotification(ResManager.loadKDString("关联生成的分录行不允许删除。", "ContractBillEdit_1", "fi-er-formplugin", new Object[0]));
                            e.setCancel(true);
                            return;
                        }
                    }
                }
                break;
            case "contractpartyentry": {
                // Only the first selected row's signcontract is checked. A value of "0" or "1"
                // cancels the whole delete.
                String signcontract = (String)model.getValue("signcontract", rowIndexs[0]);
                if (signcontract.equals("0") || signcontract.equals("1")) {
                    view.showTipNotification(ResManager.loadKDString("不能删除甲方/乙方。", "ContractBillEdit_0", "fi-er-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            }
            default:
        }

    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel dataModel = this.getModel();
        switch(entryName) {
            case "expenseentryentity":
                // Header totals are recomputed from the remaining expense rows, then the header
                // amounts are refreshed from the expense entry.
                this.sumBillAmount(dataModel);
                ContractUtil.refreshHeadAmountByExpense(this.getModel(), this.getView());
                break;
            case "projectentryentity":
                ContractUtil.refreshWriteOffAmount(this.getModel(), ContractProjectWriteOffFields.getInstance());
                break;
            default:
        }

    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // projectbillno and wbsrcbillno each open their link for the clicked row through
        // ContractUtil; other fields are ignored.
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        switch(fieldName) {
            case "projectbillno":
                ContractUtil.handleProjectHyperLink(this.getModel(), this.getView(), rowIndex);
                break;
            case "wbsrcbillno":
                ContractUtil.handlePurContractHyperLink(this.getModel(), this.getView(), rowIndex);
                break;
            default:
        }

    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // writeofftype is reloaded from the company parameter before every bind, so the current
        // setting replaces any stored value.
        setWriteOffType();
    }
}
