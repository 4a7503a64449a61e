package kd.fi.er.business.servicehelper;

import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;

/**
 * 借款还款情况表: per company and applier, the loan balance at the begin date, the loans, the
 * loans written off by reimbursements and the repayments of the period, and the balance at the
 * end date. The drill-down filters select the bills behind each amount.
 */
public class LoanRepaymentServiceHelper extends AbstractBalanceRptServiceHelper {

    private static final String LOAN_BILL = "er_loanbill";
    private static final String REIMBURSE_BILL = "er_reimbursebill";
    private static final String REPAYMENT_BILL = "er_repaymentbill";

    private static final String[] COLUMNS = {"beginbalanceamount", "loanamount", "checkloanamount",
            "repaymentamount", "endbalanceamount"};

    /**
     * One shared instance; the class holds no per-report state.
     */
    private static final LoanRepaymentServiceHelper instance = new LoanRepaymentServiceHelper();

    private LoanRepaymentServiceHelper() {
    }

    public static LoanRepaymentServiceHelper getInstance() {
        return instance;
    }

    @Override
    protected String[] getAmountColumns() {
        return COLUMNS;
    }

    @Override
    protected Movement[] getMovements() {
        // Sign 1 adds to the balance, -1 subtracts; all three movements are dated by bizdate.
        return new Movement[] {
                // 借款: the approved amount of the loan bill
                new Movement(LOAN_BILL, "bizdate", "approveamount", 1, null),
                // 冲借款: the loan amount written off by a reimbursement
                new Movement(REIMBURSE_BILL, "bizdate", "totalaccloanamount", -1,
                        new QFilter("totalaccloanamount", ">", 0)),
                // 还款: the repaid amount (local currency) of each repayment row
                new Movement(REPAYMENT_BILL, "bizdate", "repaymententry.repayamount", -1, null)};
    }

    /** Loan bills dated before the begin date. */
    public QFilter getBeginBalanceFilter(FilterInfo filterInfo) {
        // Every loan bill before the begin date is selected, including loans repaid by then.
        return getBeforeBeginFilter(filterInfo, "bizdate");
    }

    /** Loan bills dated within the report's dates. */
    public QFilter getLoanAmountFilter(FilterInfo filterInfo) {
        return getInRangeFilter(filterInfo, "bizdate");
    }

    /** Reimbursement bills within the report's dates that wrote off loans. */
    public QFilter getCheckLoanAmountFilter(FilterInfo filterInfo) {
        // Uses the same condition as the write-off movement, so the drill-down shows the bills
        // behind that amount.
        return getInRangeFilter(filterInfo, "bizdate").and(new QFilter("totalaccloanamount", ">", 0));
    }

    /** Repayment bills within the report's dates. */
    public QFilter getRepaymentAmountFilter(FilterInfo filterInfo) {
        return getInRangeFilter(filterInfo, "bizdate");
    }

    /** Loan bills up to the end date that still have a balance. */
    public QFilter getEndBalanceAmountFilter(FilterInfo filterInfo) {
        List<QFilter> filters = getCommonFilters(filterInfo);
        // The exclusive end date includes bills dated on the end date itself.
        filters.add(new QFilter("bizdate", "<", getEndDateExclusive(filterInfo)));
        // Loans whose current balanceamount is 0 or less drop out.
        filters.add(new QFilter("balanceamount", ">", 0));
        return and(filters);
    }
}
