/*
 * Reports how much has already been reimbursed on daily reimbursement bills
 * ("er_dailyreimbursebill") against a quota, for either a person or a department. Each public
 * query first builds a QFilter with getEmpQueryFilter or getDeptQueryFilter from the same
 * QuotaAmountBO. It then passes that filter to getReimedAmount, which sums the amount column, or
 * to getReimedBill, which makes one detail bean per returned row. Both filters restrict by expense
 * item, bill status in BILL_STATUS_WITH_REIMBURSE, excluded bill ids, an optional date period from
 * the control method, and currency.
 */
package kd.fi.er.business.reimamountctl.reimed;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodFactory;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodService;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.model.WrappedObject;

public class ExpenseReimedQueryServiceImpl implements ReimedQueryService {

    /**
     * 获取个人额度管控 已报销金额
     *
     * @param reimAmountBO 查询条件
     * @return 已报销金额
     */
    @Override
    public BigDecimal queryEmpReimedAmount(QuotaAmountBO reimAmountBO) {
        QFilter empQueryFilter = getEmpQueryFilter(reimAmountBO);
        return getReimedAmount(reimAmountBO, empQueryFilter);
    }


    /**
     * 获取部门额度管控-已报销金额
     */
    @Override
    public BigDecimal queryDeptReimedAmount(QuotaAmountBO reimAmountBO) {
        QFilter deptQueryFilter = getDeptQueryFilter(reimAmountBO);
        return getReimedAmount(reimAmountBO, deptQueryFilter);
    }

    /**
     * Queries the bill with the caller's filter, selecting the id, the entry entity and the amount
     * field named by getExpenseAmountKey. It adds that column's value from every returned row. For
     * example, rows of 100 and 250.50 give 350.50, and no rows give BigDecimal.ZERO.
     */
    private BigDecimal getReimedAmount(QuotaAmountBO reimAmountBO, QFilter qFilter) {
        DataSet dataSet;
        dataSet = QueryServiceHelper.queryDataSet(ExpenseReimedQueryServiceImpl.class.getCanonicalName(),
                "er_dailyreimbursebill",
                "id,expenseentryentity," + reimAmountBO.getExpenseAmountKey(),
                new QFilter[]{qFilter}, null);
        // Java lambdas cannot reassign a captured local variable, so the running total lives in a
        // mutable holder that the forEach body updates.
        WrappedObject<BigDecimal> wo = new WrappedObject<>(BigDecimal.ZERO);
        dataSet.forEach(data -> {
            BigDecimal amount = data.getBigDecimal(reimAmountBO.getExpenseAmountKey());
            wo.setValue(wo.getValue().add(amount));
        });
        dataSet.close();
        return wo.getValue();
    }

    /**
     * 获取已报销单据列表数据--员工额度管控
     */
    @Override
    public List<ReimburseAmountDetailBean> queryEmpReimedBill(QuotaAmountBO quotaAmountBO) {
        QFilter empQueryFilter = getEmpQueryFilter(quotaAmountBO);
        return getReimedBill(quotaAmountBO, empQueryFilter);
    }

    /**
     * 获取已报销单据
     */
    @Override
    public List<ReimburseAmountDetailBean> queryDeptReimedBill(QuotaAmountBO quotaAmountBO) {
        QFilter deptQueryFilter = getDeptQueryFilter(quotaAmountBO);
        return getReimedBill(quotaAmountBO, deptQueryFilter);
    }

    /**
     * Builds the "already reimbursed" list shown to users. The form caption is read once before
     * the loop and shared by every bean. The DataSet is opened in try-with-resources, so it is
     * closed when the loop ends.
     */
    private List<ReimburseAmountDetailBean> getReimedBill(QuotaAmountBO quotaAmountBO, QFilter queryFilter) {
        String formName = FormMetadataCache.getFormConfig("er_dailyreimbursebill").getCaption().getLocaleValue();
        String quotaDateField = ErStdConfig.getQuotaDateField();
        List<ReimburseAmountDetailBean> deptExpenseReimedBills = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ExpenseReimedQueryServiceImpl.class.getCanonicalName(), "er_dailyreimbursebill",
                "id,billno,bizdate,expenseentryentity,expenseentryentity.happendate," + quotaAmountBO.getExpenseAmountKey(),
                new QFilter[]{queryFilter}, null)) {
            for (Row data : dataSet) {
                ReimburseAmountDetailBean reimburseAmountDetailBean = new ReimburseAmountDetailBean();
                reimburseAmountDetailBean.setMetaKey("er_dailyreimbursebill");
                reimburseAmountDetailBean.setMobFormKey("er_dailyreimbursebill_mob");
                reimburseAmountDetailBean.setBillName(formName);
                reimburseAmountDetailBean.setBillId(data.getLong("id"));
                reimburseAmountDetailBean.setBillno(data.getString("billno"));
                // The happened date comes from the configured quota date field. getEmpQueryFilter
                // and getDeptQueryFilter use the same field for their period range, so the listed
                // dates are the ones that were filtered.
                reimburseAmountDetailBean.setHappenedDate(ErCommonUtils.getLocalDateFromDate(data.getDate(quotaDateField)));
                reimburseAmountDetailBean.setReimburseAmount(data.getBigDecimal(quotaAmountBO.getExpenseAmountKey()));
                deptExpenseReimedBills.add(reimburseAmountDetailBean);
            }
        }
        return deptExpenseReimedBills;
    }

    /**
     * Person quota: matches entries whose reimburser is the given user, within the company scope
     * returned by ReimburseControlUtils. Previously counted bill ids are dropped only when
     * notInIds is non-empty.
     */
    @Override
    public QFilter getEmpQueryFilter(QuotaAmountBO quotaAmountBO) {
        QFilter otherFilter = QFilter.of("expenseentryentity.reimburser=?", quotaAmountBO.getUserOrDeptId());
        otherFilter = otherFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(quotaAmountBO.getCompanyId()));

        List<Long> notInIds = quotaAmountBO.getNotInIds();
        if (notInIds != null && !notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }

        QFilter qFilter = QFilter.of("expenseentryentity.expenseitem = ? ", quotaAmountBO.getExpenseItemId());
        QFilter billStatusFilter = new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE);
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        // A null period means the control method sets no time window, and every matching bill
        // counts. Otherwise the configured field key k is formatted into "k >= ? and k <= ?". So
        // the "start" and "end" dates are both included.
        if (happenDatePeriod != null) {
            String quotaDateField = ErStdConfig.getQuotaDateField();
            String filterStr = "%s >= ? and %s <= ?";
            filterStr = String.format(filterStr, quotaDateField, quotaDateField);
            otherFilter.and(QFilter.of(filterStr,
                    ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")),
                    ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"))
            ));
        }
        // The currency condition uses the field key supplied by getExpenseCurrencyKey. Only
        // amounts in the quota's currency are matched.
        return qFilter.and(billStatusFilter).and(otherFilter).and(new QFilter(quotaAmountBO.getExpenseCurrencyKey(), "=", quotaAmountBO.getCurrencyId()));
    }

    @Override
    public QFilter getDeptQueryFilter(QuotaAmountBO quotaAmountBO) {
        QFilter qFilter = QFilter.of("expenseentryentity.expenseitem = ?", quotaAmountBO.getExpenseItemId());
        // With no department id, the filter does not restrict by department. Bills from any
        // department that match the other conditions are included.
        if (quotaAmountBO.getUserOrDeptId() != null) {
            qFilter.and(QFilter.of("expenseentryentity.reimctldept=? ", quotaAmountBO.getUserOrDeptId()));
        }
        qFilter.and(new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE));

        List<Long> notInIds = quotaAmountBO.getNotInIds();
        if (notInIds != null && !notInIds.isEmpty()) {
            qFilter.and(new QFilter("id", "not in", notInIds));
        }

        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        if (happenDatePeriod != null) {
            String quotaDateField = ErStdConfig.getQuotaDateField();
            String filterStr = "%s >= ? and %s <= ?";
            filterStr = String.format(filterStr, quotaDateField, quotaDateField);
            qFilter.and(QFilter.of(filterStr,
                    ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")),
                    ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"))
            ));
        }
        qFilter.and(new QFilter(quotaAmountBO.getExpenseCurrencyKey(), "=", quotaAmountBO.getCurrencyId()));
        return qFilter;
    }

}
