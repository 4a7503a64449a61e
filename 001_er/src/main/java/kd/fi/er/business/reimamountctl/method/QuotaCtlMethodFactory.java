/*
 * Returns one of two shared instances: the monthly one for Monthly and MonthlyAndIndex, and the
 * accumulative one for anything else, null and unknown values included.
 */
package kd.fi.er.business.reimamountctl.method;

import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;

/**
 * 按费用项目的控制方式取额度控制方式：按月控制取当月额度，其余按年内累计
 */
public class QuotaCtlMethodFactory {

    /**
     * Created once and shared across all callers.
     */
    private static final QuotaCtlMethodService MONTHLY = new MonthlyQuotaCtlMethodServiceImpl();

    private static final QuotaCtlMethodService ACCUMULATIVE = new AccumulativeQuotaCtlMethodServiceImpl();

    public static QuotaCtlMethodService get(String ctrlMethod) {
        if (ReimburseAmountCtlMethod.Monthly.getValue().equals(ctrlMethod)
                || ReimburseAmountCtlMethod.MonthlyAndIndex.getValue().equals(ctrlMethod)) {
            return MONTHLY;
        }
        return ACCUMULATIVE;
    }
}
