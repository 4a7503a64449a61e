package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报销还款情况表: per company and applier, the reimbursed amount not yet paid at the begin date,
 * the reimbursements, the loans they wrote off and the payments of the period, and what is still
 * unpaid at the end date. The drill-down filters select the bills behind each amount.
 */
public class ReimPaymentServiceHelper extends AbstractBalanceRptServiceHelper {

    private static final String REIMBURSE_BILL = "er_reimbursebill";

    private static final String[] COLUMNS = {"beginnotpayamount", "reimamount", "checkloanamount",
            "payamount", "endnotpayamount"};

    private static final ReimPaymentServiceHelper instance = new ReimPaymentServiceHelper();

    private ReimPaymentServiceHelper() {
    }

    public static ReimPaymentServiceHelper getInstance() {
        return instance;
    }

    @Override
    protected String[] getAmountColumns() {
        return COLUMNS;
    }

    @Override
    protected Movement[] getMovements() {
        // All three movements read the reimbursement bill. Payments are dated by head_paydate, so
        // a bill reimbursed in one period and paid in the next lowers the unpaid amount only in
        // the later period.
        return new Movement[] {
                // 报销: the approved amount of the reimbursement bill
                new Movement(REIMBURSE_BILL, "bizdate", "approveamount", 1, null),
                // 冲借款: the part settled by writing off loans
                new Movement(REIMBURSE_BILL, "bizdate", "totalaccloanamount", -1,
                        new QFilter("totalaccloanamount", ">", 0)),
                // 付款: the paid amount, on the pay date written back by the cashier
                new Movement(REIMBURSE_BILL, "head_paydate", "payedamount", -1,
                        new QFilter("payedamount", ">", 0))};
    }

    /** Reimbursement bills dated before the begin date. */
    public QFilter getBeginNotPayAmountFilter(FilterInfo filterInfo) {
        return getBeforeBeginFilter(filterInfo, "bizdate");
    }

    /** Reimbursement bills dated within the report's dates. */
    public QFilter getReimAmountFilter(FilterInfo filterInfo) {
        return getInRangeFilter(filterInfo, "bizdate");
    }

    /** Reimbursement bills within the report's dates that wrote off loans. */
    public QFilter getCheckLoanAmountFilter(FilterInfo filterInfo) {
        return getInRangeFilter(filterInfo, "bizdate").and(new QFilter("totalaccloanamount", ">", 0));
    }

    /** Payment bills made from the reimbursement bills paid within the report's dates. */
    public QFilter getPayAmountFilter(FilterInfo filterInfo) {
        // Matches the payment movement's condition, so the drill-down agrees with the payment
        // amount.
        QFilter paidFilter = getInRangeFilter(filterInfo, "head_paydate").and(new QFilter("payedamount", ">", 0));
        List<Long> billIds = new ArrayList<>();
        // Every matching bill id is loaded into memory before the drill-down filter is built.
        for (DynamicObject bill : QueryServiceHelper.query(REIMBURSE_BILL, "id", new QFilter[] {paidFilter})) {
            billIds.add(bill.getLong("id"));
        }
        // This filter selects bills by their source fields, not reimbursement bills themselves.
        return new QFilter("sourcebilltype", "=", REIMBURSE_BILL).and(new QFilter("sourcebillid", "in", billIds));
    }

    /** Reimbursement bills up to the end date that are not fully paid. */
    public QFilter getEndNotPayAmountFilter(FilterInfo filterInfo) {
        List<QFilter> filters = getCommonFilters(filterInfo);
        // Bills dated on the end date are included.
        filters.add(new QFilter("bizdate", "<", getEndDateExclusive(filterInfo)));
        // A bill is still unpaid at the end date if it has an unpaid amount now or was paid after
        // the end date. For example, a bill paid three days after the end date counts as unpaid.
        filters.add(new QFilter("notpayamount", ">", 0)
                .or(new QFilter("head_paydate", ">=", getEndDateExclusive(filterInfo))));
        return and(filters);
    }
}
