/*
 * Shows the remaining reimbursement quota for one trip expense entry in a child form opened from a
 * trip reimbursement bill, and restricts the pickers for travelers and expense items. Every event
 * handler first confirms through isTripReimBill that the parent view is such a bill. Header values
 * are read from the parent model through getHeadValue, and entry values from this form's model
 * through getEntryValue. When data is bound or a relevant field changes, showExpenseBalanceAmount
 * runs a chain of guards and then either writes "--" into tripbalanceamount or builds a
 * QuotaAmountBO, asks the control mode chosen by QuotaCtrlModeFactory for the balance, and writes
 * it as a formatted money string.
 */
package kd.fi.er.formplugin.amount.control;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 差旅报销单-明细页面可用额度显示
 */
public class TripReimAmountControlPCEntryFormPlugin extends AbstractBillPlugIn {
    /**
     * Used only to log the excluded bill id when the parent bill's status is B or C.
     */
    private static final Log log = LogFactory.getLog(TripReimAmountControlPCEntryFormPlugin.class);

    /**
     * 影响可用额度显示的相关字段
     * 其中applier字段不加入影响因子，出差人按明细独立控制
     */
    protected final static String[] reimburseControlRelativeFields = {"tripexpenseitem", "triphappendate", "tripcurrency", "travelers", "entrycostdept"};

    /**
     * 父单据是否差旅报销单
     *
     * @return
     */
    private boolean isTripReimBill() {
        // With no parent, every handler in this plugin does nothing. Later code calls
        // getParentView().getModel() without a null check and relies on this guard having run
        // first.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return false;
        }
        if (ErEntityTypeUtils.isTripReimburseBill(parentView.getEntityId())) {
            return true;
        }
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        // Picker listeners are registered only when the parent is a trip reimbursement bill; under
        // any other parent the pickers keep their default behaviour.
        super.registerListener(e);
        if (!isTripReimBill()) {
            return;
        }
        // 出差人
        this.addTravelersF7BeforeFilter();

        //出差费用项目F7过滤
        this.addExpenseItemF7BeforeFilter();
    }

    /**
     * 出差人F7：个人额度控制的费用项目只允许单选
     */
    private void addTravelersF7BeforeFilter() {
        // The expense item is read when the picker opens, not at registration, so the
        // single-select rule follows whichever item the row holds at that moment. Value "1" marks
        // personal quota control, and showExpenseBalanceAmount shows a balance only when the row
        // has exactly one traveler.
        MulBasedataEdit applierF7 = this.getControl("travelers");
        if (applierF7 != null) {
            applierF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                DynamicObject tripexpenseitem = (DynamicObject) this.getEntryValue("tripexpenseitem");
                if (tripexpenseitem != null) {
                    String isreimburseamountctl = tripexpenseitem.getString("isreimburseamountctl");
                    if ("1".equals(isreimburseamountctl)) {
                        listShowParameter.setMultiSelect(false);
                    }
                }
            });
        }
    }

    /**
     * 出差费用项目F7过滤
     * 个人额度未启用本单控制时，过滤个人额度控制的费用项目；
     * 部门额度未启用本单控制时，过滤部门额度控制的费用项目
     */
    private void addExpenseItemF7BeforeFilter() {
        // The company is read once, at registration. The two parameter lists are captured by the
        // lambda, so a later change of header company does not change the filter. With no company,
        // no expense item filter is added.
        DynamicObject company = (DynamicObject) this.getHeadValue("company");
        if (company == null) {
            return;
        }
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList((Long) company.getPkValue());
        List<String> deptCltList = SystemParamterUtil.getDeptCltBillList((Long) company.getPkValue());

        BasedataEdit entryExpItem = this.getControl("tripexpenseitem");
        if (entryExpItem != null) {
            entryExpItem.addBeforeF7SelectListener(e -> {
                ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
                // Each missing "2" hides one kind of controlled item from both the list and the
                // tree. For example, with empCltList ["1"] and deptCltList ["2"], only items whose
                // isreimburseamountctl is "1" are hidden.
                if (!empCltList.contains("2")) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in",
                            "1"));
                    listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in",
                            "1"));
                }

                if (!deptCltList.contains("2")) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in",
                            "2"));
                    listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in",
                            "2"));
                }
            });
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        // The allowed happen-date range is set from the parent model before the first balance is
        // computed for the bound data.
        if (!this.isTripReimBill()) {
            return;
        }
        IDataModel parentModel = this.getView().getParentView().getModel();
        QuotaCtrlUtil.setHappenDateSelectedRange(parentModel, new DateEdit[]{this.getControl("triphappendate")});
        this.showExpenseBalanceAmount();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!this.isTripReimBill()) {
            return;
        }
        // Only the first entry of the change set is used. Its row index is where travelers are
        // reset below.
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        String propName = e.getProperty().getName();
        //出差人员可用额度视图处理
        String travelers = "travelers";
        switch (propName) {
            case "tripexpenseitem":
                if (propValue == null) {
                    return;
                }
                DynamicObject tripexpenseitem = (DynamicObject) propValue;
                String isreimburseamountctl = tripexpenseitem.getString("isreimburseamountctl");
                // A personal-control item chosen while the row lists two or more travelers resets
                // travelers to the parent bill's applier and shows a tip. With zero or one
                // traveler, nothing is reset.
                if ("1".equals(isreimburseamountctl)) {
                    DynamicObjectCollection travelterCol = (DynamicObjectCollection) this.getEntryValue(travelers);
                    if (travelterCol.size() > 1) {
                        DynamicObject applierOb = (DynamicObject) this.getView().getParentView().getModel().getValue("applier");
                        Long pkid = (Long) applierOb.getPkValue();
                        Long[] applierIds = {pkid};
                        this.getModel().setValue(travelers, applierIds, rowIndex);
                        this.getView().showTipNotification(ResManager.loadKDString("不支持多出差人的个人额度控制，出差人已重置，请重新选择单个出差人。",
                                "TripReimAmountControlPCEntryFormPlugin_1", "fi-er-formplugin"));
                    }
                }
                break;
            case "triphappendate":
                this.getView().getParentView().getModel();
                break;
            default:
                break;
        }

        // A change to any field in reimburseControlRelativeFields recomputes the balance,
        // including a change made by the expense item case above.
        if (Arrays.asList(reimburseControlRelativeFields).contains(propName)) {
            this.showExpenseBalanceAmount();
        }
    }

    /**
     * 显示差旅报销明细的可用额度
     */
    private void showExpenseBalanceAmount() {
        // Each guard below ends by showing "--", so the balance appears only when every input is
        // present and usable.
        if (this.getEntryValue("tripcurrency") == null) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        DynamicObject company = (DynamicObject) this.getHeadValue("company");
        if (company == null) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        String billstatus = (String) this.getHeadValue("billstatus");
        // A null status passes this check. Any status outside A, D, B and C shows "--".
        if (billstatus != null && !Arrays.asList("A", "D", "B", "C").contains(billstatus)) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        Date triphappendate = (Date) this.getEntryValue("triphappendate");
        if (triphappendate == null) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        DynamicObject expenseitem = (DynamicObject) this.getEntryValue("tripexpenseitem");
        if (expenseitem == null) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
        // "0" means the item has no quota control. "1" also needs exactly one traveler with a
        // non-null id. Any other value goes on without a traveler check.
        if ("0".equals(isreimburseamountctl)) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        if ("1".equals(isreimburseamountctl)) {
            DynamicObjectCollection travelers = (DynamicObjectCollection) this.getEntryValue("travelers");
            if (travelers == null || travelers.size() != 1) {
                this.setBalanceAmountDefaultValue();
                return;
            }
            Long trip2travelers = (Long) travelers.get(0).get("fbasedataid.id");
            if (trip2travelers == null) {
                this.setBalanceAmountDefaultValue();
                return;
            }
        }
        // 不满足上述限制，获取公司级额度主体单据
        if (!SystemParamterUtil.isEnableReimburseControlByCompany(ErCommonUtils.getPk(company))) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        // The quota company is resolved from the parent's full data entity and can differ from the
        // header company. Its id, not the header company's, is set on the BO.
        DynamicObject amountControlCompanyDO = ReimburseControlUtils.getReimburseControlCompany(this.getView().getParentView().getModel().getDataEntity(true));
        if (amountControlCompanyDO == null) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList(ErCommonUtils.getPk(company));
        List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(ErCommonUtils.getPk(company));
        // Without "2" in either list, neither kind of quota is controlled on this bill, so no
        // balance is shown.
        if (!empCltList.contains("2") && !deptCltList.contains("2")) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        // 1、设置影响因子
        reimAmountBO.setCompanyId((Long) amountControlCompanyDO.getPkValue());
        reimAmountBO.setEmpCtlBill(empCltList);
        reimAmountBO.setDeptCtlBill(deptCltList);
        reimAmountBO.setExpenseItemId((Long) expenseitem.getPkValue());
        reimAmountBO.setCtrlCount(expenseitem.getInt("reimburseamountctlcount"));
        reimAmountBO.setCtrlMethod(expenseitem.getString("reimburseamountctlmethod"));
        reimAmountBO.setCtrlType(expenseitem.getString("reimctltype"));
        reimAmountBO.setCtrlMode(isreimburseamountctl);
        //明细币种和表头币种
        DynamicObject tripcurrency = (DynamicObject) getEntryValue("tripcurrency");
        // tripcurrency was checked non-null at the start of the method, so here only the header
        // currency can fall back to 0L.
        Long tripcurrencyId = tripcurrency == null ? Long.valueOf(0L) : (Long) tripcurrency.getPkValue();
        DynamicObject currency = (DynamicObject) getHeadValue("currency");
        Long currencyId = currency == null ? Long.valueOf(0L) : (Long) currency.getPkValue();
        // 额度主体
        if ("1".equals(isreimburseamountctl)) {// 个人额度控制
            DynamicObjectCollection travelers = (DynamicObjectCollection) this.getEntryValue("travelers");
            Long travelerId = (Long) travelers.get(0).get("fbasedataid.id");
            reimAmountBO.setUserOrDeptId(travelerId);
            String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(company));
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, tripcurrencyId, currencyId);
        } else if ("2".equals(isreimburseamountctl)) { // 部门额度控制
            DynamicObject costDept = (DynamicObject) this.getEntryValue("entrycostdept");
            Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(expenseitem, costDept,
                    this.getView().getParentView().getModel());
            reimAmountBO.setUserOrDeptId(quotaCtrlDeptId);
            String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(company));
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, tripcurrencyId, currencyId);
        }

        // 2、 设置时间范围
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(triphappendate);
        // Calendar months start at 0. A March date gives MONTH 2, and adding 1 gives YearMonth
        // month 3.
        reimAmountBO.setHappenDate(YearMonth.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
        // 是否过滤本单
        boolean isAduit = false;
        // Only statuses B and C put the current bill's id into notInIds. Statuses A and D, and a
        // null status, pass an empty list.
        if (Arrays.asList("B", "C").contains(billstatus)) {
            isAduit = true;
        }
        List<Long> excludeReimbureBillIds = new ArrayList<>();
        if (isAduit) {
            // 排除本单
            excludeReimbureBillIds.add((Long) this.getView().getParentView().getModel().getDataEntity().getPkValue());
            log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
        }
        reimAmountBO.setNotInIds(excludeReimbureBillIds);

        // 获取可用余额
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
        // For control type "2", a null balance shows "--". For every other type, a null balance is
        // shown as zero.
        if ("2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        if(balanceAmount == null) {
            balanceAmount = BigDecimal.ZERO;
        }
        // The symbol comes from the currency id set on the BO by genQuotaCurrency.
        String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount, new CurrencyBO(reimAmountBO.getCurrencyId()));
        // 设置入口页可用余额 设置值之前，先取一下给定的状态，设置值之后再恢复（不影响保存按钮逻辑）
        boolean ischange = this.getModel().getDataChanged();
        this.getModel().setValue("tripbalanceamount", balanceAmountStr);
        // Mobile views hold the entry as row 0, so the field is refreshed at that index; PC views
        // refresh the field without a row.
        if(this.getView() instanceof IMobileView) {
            this.getView().updateView("tripbalanceamount",0);
        } else {
            this.getView().updateView("tripbalanceamount");
        }
        this.getModel().setDataChanged(ischange);
    }

    /**
     * 设置可用余额默认值
     */
    private void setBalanceAmountDefaultValue() {
        // 设置入口页可用余额
        boolean ischange = this.getModel().getDataChanged();
        // The same flag save and restore as in showExpenseBalanceAmount keeps the placeholder from
        // counting as a change.
        this.getModel().setValue("tripbalanceamount", "--");
        if(this.getView() instanceof IMobileView) {
            this.getView().updateView("tripbalanceamount",0);
        } else {
            this.getView().updateView("tripbalanceamount");
        }
        this.getModel().setDataChanged(ischange);
    }

    /**
     * On mobile views the entry is read at row 0. On PC views it is read without a row index.
     */
    private Object getEntryValue(String propName){
        IFormView view = this.getView();
        if(view instanceof IMobileView) {
            return this.getModel().getValue(propName,0);
        } else {
            return this.getModel().getValue(propName);
        }

    }

    /**
     * This assumes a parent view exists. Every caller runs after an isTripReimBill check, which
     * returns false when the parent is null.
     */
    private Object getHeadValue(String propName){
        return this.getView().getParentView().getModel().getValue(propName);
    }

}
