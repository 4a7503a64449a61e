/*
 * Answers reimbursed-amount queries from trip reimbursement bills. Each query builds a filter: an
 * owner condition for the dimension, then the shared conditions in getQueryFilter. It then reads
 * one row per trip expense detail and wraps each row in a ReimburseAmountDetailBean. The amount
 * methods only add up that list. The date bounds come from the control method that
 * QuotaCtlMethodFactory resolves, and the amount and currency fields come from the bean's trip
 * keys. No state is kept between calls.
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
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;

/**
 * 差旅报销单的已报销金额：按差旅费用明细的出差人、费用归属月份、额度控制部门和金额统计
 */
public class TripReimedQueryServiceImpl implements ReimedQueryService {

    private static final String BILL = "er_tripreimbursebill";

    /**
     * The happen date sits on the trip expense detail, so filtering and selecting on it works per
     * detail row.
     */
    private static final String HAPPEN_DATE = "tripentry.entryentity.travelhappendate";

    @Override
    public BigDecimal queryEmpReimedAmount(QuotaAmountBO reimAmountBO) {
        return getReimedAmount(queryEmpReimedBill(reimAmountBO));
    }

    @Override
    public BigDecimal queryDeptReimedAmount(QuotaAmountBO reimAmountBO) {
        return getReimedAmount(queryDeptReimedBill(reimAmountBO));
    }

    private BigDecimal getReimedAmount(List<ReimburseAmountDetailBean> reimedBills) {
        // Starting at ZERO, an empty result gives 0; a row whose amount is null makes add throw
        // NullPointerException.
        BigDecimal amount = BigDecimal.ZERO;
        for (ReimburseAmountDetailBean reimedBill : reimedBills) {
            amount = amount.add(reimedBill.getReimburseAmount());
        }
        return amount;
    }

    @Override
    public List<ReimburseAmountDetailBean> queryEmpReimedBill(QuotaAmountBO quotaAmountBO) {
        return getReimedBill(quotaAmountBO, getEmpQueryFilter(quotaAmountBO));
    }

    @Override
    public List<ReimburseAmountDetailBean> queryDeptReimedBill(QuotaAmountBO quotaAmountBO) {
        return getReimedBill(quotaAmountBO, getDeptQueryFilter(quotaAmountBO));
    }

    /**
     * 每条差旅费用明细一行
     */
    private List<ReimburseAmountDetailBean> getReimedBill(QuotaAmountBO quotaAmountBO, QFilter queryFilter) {
        // The entity's display name is read once per query and copied onto every bean.
        String formName = MetadataServiceHelper.getDataEntityType(BILL).getDisplayName().getLocaleValue();
        List<ReimburseAmountDetailBean> tripReimedBills = new ArrayList<>(16);
        // Try-with-resources closes the DataSet even when building a bean throws. The select list
        // has no aliases, so each column is read back below by the same path it was selected by.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(TripReimedQueryServiceImpl.class.getCanonicalName(), BILL,
                "id,billno," + HAPPEN_DATE + "," + quotaAmountBO.getTripAmountKey(), new QFilter[]{queryFilter}, null)) {
            // A bill with three matching details yields three beans sharing one id and billno,
            // each with its own date and amount.
            for (Row data : dataSet) {
                ReimburseAmountDetailBean reimburseAmountDetailBean = new ReimburseAmountDetailBean();
                reimburseAmountDetailBean.setMetaKey(BILL);
                reimburseAmountDetailBean.setMobFormKey("er_tripreimbursebill_mob");
                reimburseAmountDetailBean.setBillName(formName);
                reimburseAmountDetailBean.setBillId(data.getLong("id"));
                reimburseAmountDetailBean.setBillno(data.getString("billno"));
                reimburseAmountDetailBean.setHappenedDate(ErCommonUtils.getLocalDateFromDate(data.getDate(HAPPEN_DATE)));
                reimburseAmountDetailBean.setReimburseAmount(data.getBigDecimal(quotaAmountBO.getTripAmountKey()));
                tripReimedBills.add(reimburseAmountDetailBean);
            }
        }
        return tripReimedBills;
    }

    @Override
    public QFilter getEmpQueryFilter(QuotaAmountBO quotaAmountBO) {
        // 个人额度按明细的出差人统计
        QFilter qFilter = new QFilter("tripentry.entryentity.trip2travelers.fbasedataid", "=", quotaAmountBO.getUserOrDeptId());
        // Only the personal filter adds the company condition from ReimburseControlUtils; the
        // department filter below has none.
        return getQueryFilter(quotaAmountBO, qFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(quotaAmountBO.getCompanyId())));
    }

    @Override
    public QFilter getDeptQueryFilter(QuotaAmountBO quotaAmountBO) {
        // Department control counts a detail by its travelquotactldept, not by the traveller or
        // the bill's department.
        return getQueryFilter(quotaAmountBO, new QFilter("tripentry.entryentity.travelquotactldept", "=", quotaAmountBO.getUserOrDeptId()));
    }

    private QFilter getQueryFilter(QuotaAmountBO quotaAmountBO, QFilter qFilter) {
        // Conditions are chained onto the owner filter passed in, in this order: expense item,
        // status, excluded ids, date range, currency.
        qFilter.and(new QFilter("tripentry.entryentity.travelexpenseitem", "=", quotaAmountBO.getExpenseItemId()));
        // Bills count as reimbursed only in the statuses of BILL_STATUS_WITH_REIMBURSE.
        qFilter.and(new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE));
        List<Long> notInIds = quotaAmountBO.getNotInIds();
        // A null or empty list adds no exclusion, so every otherwise matching bill counts.
        if (notInIds != null && !notInIds.isEmpty()) {
            qFilter.and(new QFilter("id", "not in", notInIds));
        }
        // The control method decides the period; a null map means no date bounds, so details of
        // any date count.
        Map<String, LocalDate> happenDatePeriod = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod()).genHappenDatePeriod(quotaAmountBO);
        if (happenDatePeriod != null) {
            // Both ends are inclusive: a detail dated on the start or the end day counts.
            qFilter.and(new QFilter(HAPPEN_DATE, ">=", ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start"))));
            qFilter.and(new QFilter(HAPPEN_DATE, "<=", ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"))));
        }
        // Currency must match exactly, so details in another currency are left out, not converted.
        return qFilter.and(new QFilter(quotaAmountBO.getTripCurrencyKey(), "=", quotaAmountBO.getCurrencyId()));
    }
}
