/*
 * Same quota lookup as the daily reimbursement service, run against public reimbursement bills
 * ("er_publicreimbursebill"). The public queries call getEmpQueryFilter or getDeptQueryFilter,
 * then getReimedAmount for a total or getReimedBill for per-row detail beans. The person filter
 * matches the bill header's applier field, where the daily version matches the entry's reimburser.
 * Status, excluded ids, the optional date window, expense item and currency are applied the same
 * way.
 */
package kd.fi.er.business.reimamountctl.reimed;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodFactory;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodService;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.model.WrappedObject;

public class PublicExpenseReimedQueryServiceImpl implements ReimedQueryService {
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
     *
     * @return 已报销金额
     */
    @Override
    public BigDecimal queryDeptReimedAmount(QuotaAmountBO reimAmountBO) {
        QFilter deptQueryFilter = getDeptQueryFilter(reimAmountBO);
        return getReimedAmount(reimAmountBO, deptQueryFilter);
    }

    /**
     * Selects the id, the entry entity and the amount column named by getExpenseAmountKey, then
     * adds every returned row's value to a total that starts at zero. For example, amounts 80 and
     * 20 give 100, and an empty result gives BigDecimal.ZERO. The lambda updates a WrappedObject
     * holder because it cannot reassign a captured local.
     */
    private BigDecimal getReimedAmount(QuotaAmountBO reimAmountBO, QFilter qFilter) {
        DataSet dataSet;
        dataSet = QueryServiceHelper.queryDataSet(PublicExpenseReimedQueryServiceImpl.class.getCanonicalName(),
                "er_publicreimbursebill",
                "id,expenseentryentity," + reimAmountBO.getExpenseAmountKey(),
                new QFilter[]{qFilter}, null);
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
     * The bill name comes from the data entity's display name in MetadataServiceHelper, not from
     * the form caption. It is read once and used for every row. Each bean records the PC and
     * mobile form keys so the list can open the bill. The DataSet closes when the try block ends.
     */
    private List<ReimburseAmountDetailBean> getReimedBill(QuotaAmountBO quotaAmountBO, QFilter queryFilter) {
        String formName = MetadataServiceHelper.getDataEntityType("er_publicreimbursebill").getDisplayName().getLocaleValue();
        String quotaDateField = ErStdConfig.getQuotaDateField();
        List<ReimburseAmountDetailBean> deptExpenseReimedBills = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(PublicExpenseReimedQueryServiceImpl.class.getCanonicalName(), "er_publicreimbursebill",
                "id,billno,bizdate,expenseentryentity,expenseentryentity.happendate," + quotaAmountBO.getExpenseAmountKey(),
                new QFilter[]{queryFilter}, null)) {
            for (Row data : dataSet) {
                ReimburseAmountDetailBean reimburseAmountDetailBean = new ReimburseAmountDetailBean();
                reimburseAmountDetailBean.setMetaKey("er_publicreimbursebill");
                reimburseAmountDetailBean.setMobFormKey("er_publicreimbursebill_mob");
                reimburseAmountDetailBean.setBillName(formName);
                reimburseAmountDetailBean.setBillId(data.getLong("id"));
                reimburseAmountDetailBean.setBillno(data.getString("billno"));
                // Reads the same configured quota date field that the period filter compares, so
                // each listed date falls inside the window that was queried.
                reimburseAmountDetailBean.setHappenedDate(ErCommonUtils.getLocalDateFromDate(data.getDate(quotaDateField)));
                reimburseAmountDetailBean.setReimburseAmount(data.getBigDecimal(quotaAmountBO.getExpenseAmountKey()));
                deptExpenseReimedBills.add(reimburseAmountDetailBean);
            }
        }
        return deptExpenseReimedBills;
    }

    @Override
    public QFilter getEmpQueryFilter(QuotaAmountBO quotaAmountBO) {
        // Person quota here is keyed on the bill header's applier, combined with the company scope
        // from ReimburseControlUtils. Ids in notInIds are excluded only when that list is
        // non-empty.
        QFilter otherFilter = QFilter.of("applier=?", quotaAmountBO.getUserOrDeptId());
        otherFilter = otherFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(quotaAmountBO.getCompanyId()));

        List<Long> notInIds = quotaAmountBO.getNotInIds();
        if (notInIds != null && !notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }

        QFilter qFilter = QFilter.of("expenseentryentity.expenseitem = ? ", quotaAmountBO.getExpenseItemId());
        QFilter billStatusFilter = new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE);
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        // When the control method returns a null period, no date limit is added. Otherwise, for a
        // configured field key k, the filter becomes "k >= ? and k <= ?", with the "start" and
        // "end" LocalDates converted to Date. Both ends are included.
        if (happenDatePeriod != null) {
            String quotaDateField = ErStdConfig.getQuotaDateField();
            String filterStr = "%s >= ? and %s <= ?";
            filterStr = String.format(filterStr, quotaDateField, quotaDateField);
            otherFilter.and(QFilter.of(filterStr,
                    ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")),
                    ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"))
            ));
        }
        // Combines the expense item filter with the status filter, the person and company filter
        // and the currency match. The currency is compared through the field key from
        // getExpenseCurrencyKey.
        return qFilter.and(billStatusFilter).and(otherFilter).and(new QFilter(quotaAmountBO.getExpenseCurrencyKey(), "=", quotaAmountBO.getCurrencyId()));
    }

    @Override
    public QFilter getDeptQueryFilter(QuotaAmountBO quotaAmountBO) {
        QFilter qFilter = QFilter.of("expenseentryentity.expenseitem = ?", quotaAmountBO.getExpenseItemId());
        // A null department id adds no department condition, so every department's matching bills
        // are included.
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
        // Adds the currency match last, using the field key from getExpenseCurrencyKey, so only
        // amounts in the quota's currency are summed or listed.
        qFilter.and(new QFilter(quotaAmountBO.getExpenseCurrencyKey(), "=", quotaAmountBO.getCurrencyId()));
        return qFilter;
    }

}
