/*
 * Gives every month of a year the control period from 1 January to today in the current year, or
 * to 31 December otherwise, so all amounts of one year fall into one period. The employee's limit
 * sums the monthly quotas from January to the last month, scaling only the last month's quota by
 * the release ratio. The department's limit sums them with no ratio.
 */
package kd.fi.er.business.daily.service.impl;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 按累计额度控制: the months' quotas add up from January; in the current year up to the current
 * month (the employee's current month as far as the release rule has released it) and up to today,
 * in any other year the whole year.
 */
public class AccumulateControlServiceImpl extends AbstractReimburseControlServiceImpl {

    @Override
    public Map<String, LocalDate> getReimburseBillHappenDatePeriod(YearMonth yearMonth) {
        // In the current year a bill in March and one in November share the same end date, today.
        LocalDate end = yearMonth.getYear() == Year.now().getValue() ? LocalDate.now()
                : LocalDate.of(yearMonth.getYear(), 12, 31);
        return period(LocalDate.of(yearMonth.getYear(), 1, 1), end);
    }

    @Override
    public BigDecimal getReimburseLimitAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId,
            YearMonth insYearMonth) {
        Map<Month, BigDecimal> monthly = getReimburseMonthlyAmountLimited(companyId, userId, expenseItemId, currencyId,
                Year.of(insYearMonth.getYear()));
        int lastMonth = getLastMonth(insYearMonth);
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 1; i < lastMonth; i++) {
            amount = amount.add(nvl(monthly.get(Month.of(i))));
        }
        YearMonth last = YearMonth.of(insYearMonth.getYear(), lastMonth);
        // Example: quotas of 100 a month, today in June and half of June released give 5 × 100 +
        // 100 × 0.5 = 550; in a future year December counts as a future month, so nextmonthfree
        // drops its whole quota.
        return amount.add(nvl(monthly.get(Month.of(lastMonth))).multiply(getReleaseRatio(companyId, expenseItemId, last)));
    }

    @Override
    public BigDecimal getDeptReimburseLimitAmountByMonth(Long companyId, Long deptId, Long expenseItemId,
            Long currencyId, YearMonth insYearMonth) {
        Map<Month, BigDecimal> monthly = getDeptReimburseMonthlyAmountLimited(companyId, deptId, expenseItemId,
                currencyId, Year.of(insYearMonth.getYear()));
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 1; i <= getLastMonth(insYearMonth); i++) {
            amount = amount.add(nvl(monthly.get(Month.of(i))));
        }
        return amount;
    }

    @Override
    protected String getPeriodName(YearMonth yearMonth) {
        return String.format(ResManager.loadKDString("%s年", "AccumulateControlServiceImpl_0", "fi-er-business"),
                yearMonth.getYear());
    }

    private static int getLastMonth(YearMonth yearMonth) {
        return yearMonth.getYear() == Year.now().getValue() ? LocalDate.now().getMonthValue() : 12;
    }
}
