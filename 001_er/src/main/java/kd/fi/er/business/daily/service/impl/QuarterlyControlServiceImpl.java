/*
 * Maps each month to its calendar quarter as the control period and takes the limits straight from
 * the quarterly quota queries, zero when missing; no release ratio is applied.
 */
package kd.fi.er.business.daily.service.impl;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 按季控制: each quarter has its own quota.
 */
public class QuarterlyControlServiceImpl extends AbstractReimburseControlServiceImpl {

    @Override
    public Map<String, LocalDate> getReimburseBillHappenDatePeriod(YearMonth yearMonth) {
        // Example: August gives 1 July to 30 September of the same year.
        YearMonth first = YearMonth.of(yearMonth.getYear(), yearMonth.getMonth().firstMonthOfQuarter());
        return period(first.atDay(1), first.plusMonths(2).atEndOfMonth());
    }

    @Override
    public BigDecimal getReimburseLimitAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId,
            YearMonth insYearMonth) {
        return nvl(getReimburseQuarterlyAmountLimited(companyId, userId, expenseItemId, currencyId, insYearMonth));
    }

    @Override
    public BigDecimal getDeptReimburseLimitAmountByMonth(Long companyId, Long deptId, Long expenseItemId,
            Long currencyId, YearMonth insYearMonth) {
        return nvl(getDeptReimburseQuarterlyAmountLimited(companyId, deptId, expenseItemId, currencyId, insYearMonth));
    }

    @Override
    protected String getPeriodName(YearMonth yearMonth) {
        // Integer division numbers the quarter: month 8 gives (8 + 2) / 3 = 3.
        return String.format(ResManager.loadKDString("第%s季度", "QuarterlyControlServiceImpl_0", "fi-er-business"),
                (yearMonth.getMonthValue() + 2) / 3);
    }
}
