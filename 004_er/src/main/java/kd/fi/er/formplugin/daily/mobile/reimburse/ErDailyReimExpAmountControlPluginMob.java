/*
 * Shows, for each expense row of a mobile reimbursement bill, the quota balance left for that
 * row's expense item. The result is written to amount_balanceamount as a money string or as "--".
 * registerListener limits the expense-item picker using the company's employee and department
 * control lists. afterBindData sets the allowed happen-date range, and propertyChanged
 * recalculates one row or every row when a quota-related field changes. showExpenseBalanceAmount
 * runs a chain of guards, fills a QuotaAmountBO and gets the balance from the mode that
 * QuotaCtrlModeFactory picks. The date range and the balance both read the parent view's model, so
 * those handlers return at once when there is no parent view.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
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
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.web.ReimburseAmountControlFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单费用项目额度余额显示（移动端）
 */
public class ErDailyReimExpAmountControlPluginMob extends AbstractMobBillPlugIn {

    private final static Log log = LogFactory.getLog(ReimburseAmountControlFormPlugin.class);

    /**
     * Only changes to these properties trigger a balance recalculation in propertyChanged; changes
     * to any other property are ignored.
     */
    protected final static String[] reimburseControlRelativeFields = new String[]{"expenseitem", "happendate", "entrycurrency", "reimburser", "entrycostdept", "reimctldept"};

    /**
     * Read once per plugin instance; the value "2" takes the quota month from the header bizdate,
     * and any other value uses the row happendate.
     */
    private String quotaDateField = ErStdConfig.get("quotaDateField");

    @Override
    public void registerListener(EventObject e) {
        addExpenseItemF7BeforeFilter();
    }

    /**
     * The company and both control lists are read once, when the listener is registered, and the
     * lambda reuses them on every picker open; with no company, no listener is added at all.
     * Public reimbursement bills look for code "3" in the lists and other bills look for "1". A
     * missing code in the employee list hides items with isreimburseamountctl "1", and a missing
     * code in the department list hides "2". Example: an ordinary bill with empCltList ["1"] and
     * an empty deptCltList hides only items whose mode is "2".
     */
    private void addExpenseItemF7BeforeFilter() {
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (company == null) {
            return;
        }
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList((Long) company.getPkValue());
        List<String> deptCltList = SystemParamterUtil.getDeptCltBillList((Long) company.getPkValue());

        BasedataEdit entryExpItem = this.getControl("expenseitem");
        if (entryExpItem != null) {
            entryExpItem.addBeforeF7SelectListener(e -> {
                ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
                if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                    if (!empCltList.contains("3")) {
                        // The same exclusion goes into both the list filter and the tree filter so
                        // that neither view of the picker shows the item.
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "1"));//不包含费用类型的个人额度控制
                        listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "1"));
                    }
                    if (!deptCltList.contains("3")) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "2"));//不包含费用类型的部门额度控制
                        listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "2"));
                    }

                } else {
                    if (!empCltList.contains("1")) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "1"));//不包含费用类型的个人额度控制
                        listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "1"));
                    }
                    if (!deptCltList.contains("1")) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "2"));//不包含费用类型的部门额度控制
                        listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "2"));
                    }
                }
            });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // setHapendDateSelectedRange reads the parent view's model, so it is skipped when the form
        // has no parent.
        if (this.getView().getParentView() == null) {
            return;
        }
        setHapendDateSelectedRange();
    }

    private void setHapendDateSelectedRange() {
        // The same happendate control gets the range twice, first from the parent bill's model and
        // then from this form's model.
        QuotaCtrlUtil.setHappenDateSelectedRange(this.getView().getParentView().getModel(), (DateEdit)this.getControl("happendate"));
        QuotaCtrlUtil.setHappenDateSelectedRange(this.getModel(), (DateEdit)this.getControl("happendate"));
        // Public reimbursement bills always get a 1990-01-01 lower bound; other bills get it only
        // when the parent's specialbill value is blank.
        if( ErEntityTypeUtils.isPublicReimburseBill(getModel().getDataEntity().getDynamicObjectType().getName())){
            LocalDate minLocalDate = LocalDate.of(1990, 1, 1);
            DateEdit happenDE = this.getControl("happendate");
            happenDE.setMinDate(ErCommonUtils.getDateFromLocalDate(minLocalDate));
        }else{
            String special=(String) this.getView().getParentView().getModel().getValue("specialbill");
            if(StringUtils.isBlank(special)){
                LocalDate minLocalDate = LocalDate.of(1990, 1, 1);
                DateEdit happenDE = this.getControl("happendate");
                happenDE.setMinDate(ErCommonUtils.getDateFromLocalDate(minLocalDate));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (this.getView().getParentView() == null) {
            return;
        }
        String propName = e.getProperty().getName();
        IDataModel dataModel = this.getModel();
        String entityId = dataModel.getDataEntityType().getName();
        // The row index comes from the first change only; a negative index means a header field
        // changed, and then every expense row is recalculated.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Recalculation is limited to the SSC daily bill entity, daily reimbursement bills and
        // public reimbursement bills.
        if ((entityId.equals("er_dailyreimbursebil_ssc") || ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId))
                && Arrays.asList(reimburseControlRelativeFields).contains(propName)) {
            if (rowIndex < 0) {
                int count = dataModel.getEntryRowCount("expenseentryentity");
                for (int i = 0; i < count; i++) {
                    this.showExpenseBalanceAmount(i);
                }
            } else {
                this.showExpenseBalanceAmount(rowIndex);
            }
        }
    }

    /**
     * Each failed guard writes "--" to the row and stops, with one exception: an empty entry
     * collection returns without writing anything. The guards run in this order: company, bill
     * status, row fields, company-level control switch, control company, and bill code in the
     * control lists. Only then is the quota request built and the balance formatted.
     */
    private void showExpenseBalanceAmount(int index) {
        IDataModel model = this.getModel();

        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection expenseEntries = dataEntity.getDynamicObjectCollection("expenseentryentity");
        if (expenseEntries.size() == 0) {
            return;
        }
        // Writing the display-only balance would mark the bill as changed, so the flag is saved
        // here and put back after the final setValue.
        boolean ischanged = model.getDataChanged();
        DynamicObject company = (DynamicObject) model.getValue("company");
        if(company==null){
            model.setValue("amount_balanceamount", "--", index);
            return;
        }

        String billStatus = (String) model.getValue("billstatus");
        // A null status skips this check; only A, D, B and C go on to the calculation.
        if (billStatus != null) { // 单据状态不在可计算范围内时不显示余额
            if (!Arrays.asList("A", "D", "B", "C").contains(billStatus)) {
                model.setValue("amount_balanceamount", "--", index);
                return;
            }
        }

        // index must be a valid position in expenseEntries, which holds for the row indexes and
        // counts that propertyChanged passes in.
        DynamicObject expenseEntry = expenseEntries.get(index);
        if (!validRow(expenseEntry)) {
            model.setValue("amount_balanceamount", "--", index);
            return;
        }

        Long companyId = ErCommonUtils.getPk(company);
        boolean isEnable = SystemParamterUtil.isEnableReimburseControlByCompany(companyId);
        if (!isEnable) {
            model.setValue("amount_balanceamount", "--", index);
            return;
        }

        // The control company comes from the parent bill's data, and its id, not the bill
        // company's id, goes into the request.
        DynamicObject amountControlCompanyDO = ReimburseControlUtils.getReimburseControlCompany(this.getView().getParentView().getModel().getDataEntity(true));
        if(amountControlCompanyDO ==null){
            model.setValue("amount_balanceamount", "--", index);
            return;
        }

        List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
        List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(companyId);
        if( ErEntityTypeUtils.isPublicReimburseBill(getModel().getDataEntity().getDynamicObjectType().getName())){
            if(!empCltList.contains("3")&&!deptCltList.contains("3")){
                model.setValue("amount_balanceamount", "--", index);
                return;
            }
        }else {
            if(!empCltList.contains("1")&&!deptCltList.contains("1")){
                model.setValue("amount_balanceamount", "--", index);
                return;
            }
        }

        String personCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
        String deptCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
        DynamicObject currency = (DynamicObject) this.getView().getParentView().getModel().getValue("currency");
        // A missing header currency is passed on as id 0 to genQuotaCurrency.
        Long currencyId = currency == null ? Long.valueOf(0L) : (Long) currency.getPkValue();

        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        reimAmountBO.setCompanyId((Long) amountControlCompanyDO.getPkValue());
        reimAmountBO.setEmpCtlBill(empCltList);
        reimAmountBO.setDeptCtlBill(deptCltList);

        DynamicObject expenseitem = expenseEntry.getDynamicObject("expenseitem");
        reimAmountBO.setExpenseItemId((Long) expenseitem.getPkValue());
        reimAmountBO.setCtrlCount(expenseitem.getInt("reimburseamountctlcount"));
        reimAmountBO.setCtrlMethod(expenseitem.getString("reimburseamountctlmethod"));
        reimAmountBO.setCtrlType(expenseitem.getString("reimctltype"));
        String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
        reimAmountBO.setCtrlMode(isreimburseamountctl);

        // validRow has already ensured that entrycurrency is not null.
        Long oriCurrencyId = (Long)expenseEntry.getDynamicObject("entrycurrency").getPkValue();

        // validRow allows only modes "1" and "2", so exactly one of these branches runs. Personal
        // mode uses the header applier on public bills and the row reimburser otherwise;
        // department mode uses reimctldept. Each mode then passes its own currency parameter to
        // genQuotaCurrency.
        if ("1".equals(isreimburseamountctl)) { // 个人
            if(ErEntityTypeUtils.isPublicReimburseBill(getModel().getDataEntity().getDynamicObjectType().getName())){
                reimAmountBO.setUserOrDeptId((Long) dataEntity.getDynamicObject("applier").getPkValue());
            }else{
                reimAmountBO.setUserOrDeptId((Long) expenseEntry.getDynamicObject("reimburser").getPkValue());
            }
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, oriCurrencyId, currencyId);

        } else if ("2".equals(isreimburseamountctl)) { // 部门
            reimAmountBO.setUserOrDeptId((Long) expenseEntry.getDynamicObject("reimctldept").getPkValue());
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, oriCurrencyId, currencyId);
        }
        Date date = expenseEntry.getDate("happendate");
        if ("2".equals(quotaDateField)) {
            date = (Date) model.getValue("bizdate");
        }
        // Only the year and month are kept; Calendar.MONTH is zero-based, so January, read as 0,
        // becomes month 1.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        reimAmountBO.setHappenDate(YearMonth.of(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH) + 1));
        // 单据是否是审核后, 若已经审核, 则不重复计算当前单据
        boolean isAduit = false;
        // In status B or C the bill's own amount is presumably already part of the used quota, so
        // its id is excluded to avoid counting it twice.
        if (Arrays.asList("B", "C").contains((String) model.getValue("billstatus"))) {
            isAduit = true;
        }
        // 额度计算时排除当前单据
        List<Long> excludeReimbureBillIds = new ArrayList<>();
        if (isAduit) {
            excludeReimbureBillIds.add((Long)model.getDataEntity().getPkValue());
            log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
        }
        reimAmountBO.setNotInIds(excludeReimbureBillIds);

        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
        // Control type "2" shows "--" when no balance comes back, while any other type shows zero;
        // for example, a null balance gives "--" under type "2" and a formatted 0 under type "1".
        if ("2".equals(reimAmountBO.getCtrlType())) { // 控制类型为2且余额不存在时显示--
            if (balanceAmount == null) {
                model.setValue("amount_balanceamount", "--", index);
                return;
            }
        }
        if (balanceAmount == null) {
            balanceAmount = BigDecimal.ZERO;
        }
        // The currency is the one genQuotaCurrency set on the request, not necessarily the row
        // currency.
        String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount, new CurrencyBO(reimAmountBO.getCurrencyId()));
        model.setValue("amount_balanceamount", balanceAmountStr, index);
        model.setDataChanged(ischanged);
    }

    /**
     * A row is valid only when it has an expense item, an entry currency and a happen date, plus
     * the person or department that its mode needs. Mode "1" needs the header applier on public
     * bills and the row reimburser on other bills. Mode "2" needs reimctldept, and any other mode
     * value, null included, makes the row invalid.
     */
    private boolean validRow(DynamicObject entry) {
        DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
        boolean missingRequired = expenseitem == null || entry.getDynamicObject("entrycurrency") == null || entry.getDate("happendate") == null;
        if (missingRequired) {
            return false;
        }
        String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
        if ("1".equals(isreimburseamountctl)) {
            DynamicObject reimburser=null;
            if(ErEntityTypeUtils.isPublicReimburseBill(getModel().getDataEntity().getDynamicObjectType().getName())){
                reimburser = getModel().getDataEntity().getDynamicObject("applier");
            }else{
                DynamicObject entryReimburser = entry.getDynamicObject("reimburser");
                reimburser = entryReimburser;
            }
            if (reimburser == null) {
                return false;
            }
        } else if ("2".equals(isreimburseamountctl)) {
            DynamicObject reimctldept = entry.getDynamicObject("reimctldept");
            if (reimctldept == null) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

}
