/*
 * Makes each calendar month its own control period, from its first to its last day. The employee
 * limit is the month's quota from the yearly table times the release ratio. The department limit
 * is the month's quota as stored. Both are zero when the month has no entry.
 */
package kd.fi.er.business.daily.service.impl;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 按月控制: each month has its own quota; the employee's quota of the current month counts as far
 * as the release rule has released it.
 */
public class MonthlyControlServiceImpl extends AbstractReimburseControlServiceImpl {

    @Override
    public Map<String, LocalDate> getReimburseBillHappenDatePeriod(YearMonth yearMonth) {
        return period(yearMonth.atDay(1), yearMonth.atEndOfMonth());
    }

    @Override
    public BigDecimal getReimburseLimitAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId,
            YearMonth insYearMonth) {
        BigDecimal amount = getReimburseMonthlyAmountLimited(companyId, userId, expenseItemId, currencyId,
                Year.of(insYearMonth.getYear())).get(insYearMonth.getMonth());
        // Example: a quota of 3000 with 40% released today gives a limit of 1200 for the current
        // month, while past months keep 3000.
        return nvl(amount).multiply(getReleaseRatio(companyId, expenseItemId, insYearMonth));
    }

    @Override
    public BigDecimal getDeptReimburseLimitAmountByMonth(Long companyId, Long deptId, Long expenseItemId,
            Long currencyId, YearMonth insYearMonth) {
        return nvl(getDeptReimburseMonthlyAmountLimited(companyId, deptId, expenseItemId, currencyId,
                Year.of(insYearMonth.getYear())).get(insYearMonth.getMonth()));
    }

    @Override
    protected String getPeriodName(YearMonth yearMonth) {
        return String.format(ResManager.loadKDString("%s月", "MonthlyControlServiceImpl_0", "fi-er-business"),
                yearMonth.getMonthValue());
    }
}
