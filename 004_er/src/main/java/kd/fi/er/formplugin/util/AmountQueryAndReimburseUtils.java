/*
 * Two entry points turn a quota row into custom parameters of a new daily reimbursement bill, and
 * the opened bill's plugin later calls setExpenseInfoFromQueryAmount to read the same keys back
 * into its first expense row. Values cross as custom parameters: the amount as a plain decimal
 * string and the happen date as a yyyy-MM-dd string, both parsed back on the bill side. A
 * page-cache flag makes the fill run at most once per bill page. Either a reimburser or a quota
 * control department is sent, never both, and the bill side sets whichever it finds.
 */
package kd.fi.er.formplugin.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Reimbursement from a quota query: the quota reports and the mobile quota list open a new daily
 * reimbursement bill for a quota row, and the bill fills its first expense row from it.
 */
public class AmountQueryAndReimburseUtils {

    private static final Log logger = LogFactory.getLog(AmountQueryAndReimburseUtils.class);

    /**
     * The web bill form; the mobile form id below is used instead when the calling view is an
     * IMobileView.
     */
    private static final String DAILY_REIMBURSE_BILL = "er_dailyreimbursebill";
    private static final String DAILY_REIMBURSE_BILL_MOB = "er_dailyreimbursebill_mob";
    private static final String EXPENSE_ENTRY = "expenseentryentity";

    /** 额度查询生成报销单的自定义参数 */
    private static final String PARAM_FROM_QUERY = "fromamountquery";
    /**
     * These keys are written by showDailyReimburseBill and read by setExpenseInfoFromQueryAmount;
     * a key renamed on one side only means that value is silently not filled.
     */
    private static final String PARAM_EXPENSEITEM = "amountquery_expenseitem";
    private static final String PARAM_CURRENCY = "amountquery_currency";
    private static final String PARAM_AMOUNT = "amountquery_amount";
    private static final String PARAM_HAPPENDATE = "amountquery_happendate";
    private static final String PARAM_REIMBURSER = "amountquery_reimburser";
    private static final String PARAM_DEPT = "amountquery_dept";
    /**
     * Page-cache key; any non-null value means this bill page was already filled.
     */
    private static final String CACHE_FILLED = "amountquery_filled";
    /**
     * Used both to format the date into the parameter and to parse it back, so the two sides
     * always agree on the string form; the time of day is dropped.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * 按个人额度生成日常报销单
     */
    public static void createDailyReimburseByEmployeeReim(CreateDailyReimburseByEmployeeReimParam param) {
        // A null department sends the user id as reimburser instead of a control department.
        showDailyReimburseBill(param, null);
    }

    /**
     * 按部门额度生成日常报销单，费用行的额度控制部门取额度所属部门
     */
    public static void createDailyReimburseByDeptReim(CreateDailyReimburseByDeptReimParam param) {
        // If the department id is null this falls back to the personal path and sends
        // param.getUserId() as reimburser.
        showDailyReimburseBill(param, param.getDeptId());
    }

    /**
     * 额度报表中“年度”过滤项对应的费用发生日期：今年(上月)取上月最后一天，今年(本月)取今天，去年取去年最后一天
     */
    public static Date getHappendDateInReimCtlReport(ReportQueryParam queryParam) {
        // The filter item may be missing or hold null; both lead to today's date below.
        FilterItemInfo filterItem = queryParam.getFilter().getFilterItem("dateyear_filter");
        String value = filterItem == null || filterItem.getValue() == null ? null : String.valueOf(filterItem.getValue());
        // A value ending in "_TM" or a blank value gives the current moment, not a day boundary.
        if (StringUtils.isBlank(value) || value.endsWith("_TM")) {
            return new Date();
        }
        if (value.endsWith("_LM")) {
            return CommonServiceHelper.getLastDayOfLastMonthBy(new Date());
        }
        // A value of digits only is taken as the year; any other value without a known suffix
        // falls back to the current year.
        int year = StringUtils.isNumeric(value) ? Integer.parseInt(value) : Year.now().getValue();
        // Midnight at the start of 31 December of that year in the server's default time zone.
        return Date.from(LocalDate.of(year, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 由额度查询打开的新报销单：第一条费用明细带入费用项目、发生日期、币别、报销人（或额度控制部门）和可用额度，只带一次
     */
    public static void setExpenseInfoFromQueryAmount(AbstractFormPlugin formPlugin) {
        IFormView view = formPlugin.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        // Only a Boolean TRUE parameter passes, so bills opened any other way return here; the
        // cache check makes repeated calls on the same page do nothing.
        if (!Boolean.TRUE.equals(showParameter.getCustomParam(PARAM_FROM_QUERY))
                || view.getPageCache().get(CACHE_FILLED) != null) {
            return;
        }
        // The flag is set before filling, so if a later setValue throws, a second call on the same
        // page will not try again.
        view.getPageCache().put(CACHE_FILLED, "1");
        IDataModel model = view.getModel();
        // Row 0 is reused when the entry already has rows, so an existing first row is
        // overwritten; otherwise the index of the newly created row is used.
        int rowIndex = 0;
        if (model.getEntryRowCount(EXPENSE_ENTRY) == 0) {
            rowIndex = model.createNewEntryRow(EXPENSE_ENTRY);
        }
        // Set even when the parameter is absent, which writes null into the row.
        model.setValue("expenseitem", showParameter.getCustomParam(PARAM_EXPENSEITEM), rowIndex);
        // A missing, blank or unparseable date gives null and leaves the row's happen date as it
        // was.
        Date happenDate = parseDate(showParameter.getCustomParam(PARAM_HAPPENDATE));
        if (happenDate != null) {
            model.setValue("happendate", happenDate, rowIndex);
        }
        model.setValue("entrycurrency", showParameter.getCustomParam(PARAM_CURRENCY), rowIndex);
        Object reimburser = showParameter.getCustomParam(PARAM_REIMBURSER);
        // Each optional field is written only when the bill's model has that property, so forms
        // lacking it skip the value without error.
        if (reimburser != null && model.getProperty("reimburser") != null) {
            model.setValue("reimburser", reimburser, rowIndex);
        }
        Object deptId = showParameter.getCustomParam(PARAM_DEPT);
        if (deptId != null && model.getProperty("reimctldept") != null) {
            model.setValue("reimctldept", deptId, rowIndex);
        }
        Object amount = showParameter.getCustomParam(PARAM_AMOUNT);
        if (amount != null) {
            // The amount arrives as the plain string written by showDailyReimburseBill; a string
            // that is not a decimal makes the BigDecimal constructor throw a
            // NumberFormatException.
            model.setValue("expenseamount", new BigDecimal(amount.toString()), rowIndex);
        }
    }

    private static void showDailyReimburseBill(CreateDailyReimburseByEmployeeReimParam param, Object deptId) {
        IFormView view = param.getFormPlugin().getView();
        // One check chooses both the form id and the show type: mobile views get a floating page,
        // web views a new main tab.
        boolean isMobile = view instanceof IMobileView;
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(isMobile ? DAILY_REIMBURSE_BILL_MOB : DAILY_REIMBURSE_BILL);
        // Always opens an empty new bill; the quota values are applied later by
        // setExpenseInfoFromQueryAmount.
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(isMobile ? ShowType.Floating : ShowType.MainNewTabPage);
        showParameter.setCustomParam(PARAM_FROM_QUERY, Boolean.TRUE);
        showParameter.setCustomParam(PARAM_EXPENSEITEM, param.getExpenseItemId());
        showParameter.setCustomParam(PARAM_CURRENCY, param.getCurrencyId());
        // toPlainString writes no exponent, e.g. a value held as 1E+3 is sent as "1000"; with no
        // balance the amount key is not set at all and the row amount stays as the bill defaults
        // it.
        if (param.getBalanceAmount() != null) {
            showParameter.setCustomParam(PARAM_AMOUNT, param.getBalanceAmount().toPlainString());
        }
        if (param.getHappendDate() != null) {
            // A new formatter per call, since SimpleDateFormat keeps mutable state; the date is
            // reduced to its local day.
            showParameter.setCustomParam(PARAM_HAPPENDATE, new SimpleDateFormat(DATE_PATTERN).format(param.getHappendDate()));
        }
        if (deptId == null) {
            showParameter.setCustomParam(PARAM_REIMBURSER, param.getUserId());
        } else {
            showParameter.setCustomParam(PARAM_DEPT, deptId);
        }
        logger.info("额度查询生成报销单: expenseitem->" + param.getExpenseItemId() + " amount->" + param.getBalanceAmount());
        view.showForm(showParameter);
    }

    /**
     * Returns null for a null or blank value, and logs and returns null when the text does not fit
     * yyyy-MM-dd.
     */
    private static Date parseDate(Object value) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_PATTERN).parse(value.toString());
        } catch (ParseException e) {
            logger.error("额度查询发生日期转换失败: " + value, e);
            return null;
        }
    }

    /**
     * 按个人额度生成报销单的参数
     */
    public static class CreateDailyReimburseByEmployeeReimParam {

        /**
         * The plugin whose view opens the bill; it must be set before the create methods run,
         * since its getView() is called first.
         */
        private AbstractFormPlugin formPlugin;
        private BigDecimal balanceAmount;
        private Object companyId;
        private Object currencyId;
        private Object expenseItemId;
        private Date happendDate;
        private Object userId;

        public AbstractFormPlugin getFormPlugin() {
            return formPlugin;
        }

        public void setFormPlugin(AbstractFormPlugin formPlugin) {
            this.formPlugin = formPlugin;
        }

        public BigDecimal getBalanceAmount() {
            return balanceAmount;
        }

        public void setBalanceAmount(BigDecimal balanceAmount) {
            this.balanceAmount = balanceAmount;
        }

        public void setCompanyId(Object companyId) {
            this.companyId = companyId;
        }

        public Object getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Object currencyId) {
            this.currencyId = currencyId;
        }

        public Object getExpenseItemId() {
            return expenseItemId;
        }

        public void setExpenseItemId(Object expenseItemId) {
            this.expenseItemId = expenseItemId;
        }

        public Date getHappendDate() {
            return happendDate;
        }

        public void setHappendDate(Date happendDate) {
            this.happendDate = happendDate;
        }

        public Object getUserId() {
            return userId;
        }

        public void setUserId(Object userId) {
            this.userId = userId;
        }
    }

    /**
     * 按部门额度生成报销单的参数
     */
    public static class CreateDailyReimburseByDeptReimParam extends CreateDailyReimburseByEmployeeReimParam {

        /**
         * Only read through createDailyReimburseByDeptReim; when left null the bill is opened as
         * for a personal quota.
         */
        private Object deptId;

        public Object getDeptId() {
            return deptId;
        }

        public void setDeptId(Object deptId) {
            this.deptId = deptId;
        }
    }
}
