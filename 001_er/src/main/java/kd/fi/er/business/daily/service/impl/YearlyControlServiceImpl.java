/*
 * Makes the whole calendar year the control period of every month and takes the limits from the
 * yearly quota queries, zero when missing, with no release ratio. Since all months share one
 * period start, validate sums the amounts of one year into a single check.
 */
package kd.fi.er.business.daily.service.impl;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 按年总额控制: one quota for the whole year.
 */
public class YearlyControlServiceImpl extends AbstractReimburseControlServiceImpl {

    @Override
    public Map<String, LocalDate> getReimburseBillHappenDatePeriod(YearMonth yearMonth) {
        // Unlike the accumulative controller, the period always runs to 31 December, even in the
        // current year.
        return period(LocalDate.of(yearMonth.getYear(), 1, 1), LocalDate.of(yearMonth.getYear(), 12, 31));
    }

    @Override
    public BigDecimal getReimburseLimitAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId,
            YearMonth insYearMonth) {
        return nvl(getReimbuseAmountLimitByYear(companyId, userId, expenseItemId, currencyId,
                Year.of(insYearMonth.getYear())));
    }

    @Override
    public BigDecimal getDeptReimburseLimitAmountByMonth(Long companyId, Long deptId, Long expenseItemId,
            Long currencyId, YearMonth insYearMonth) {
        return nvl(getDeptReimbuseAmountLimitByYear(companyId, deptId, expenseItemId, currencyId,
                Year.of(insYearMonth.getYear())));
    }

    @Override
    protected String getPeriodName(YearMonth yearMonth) {
        return String.format(ResManager.loadKDString("%s年", "YearlyControlServiceImpl_0", "fi-er-business"),
                yearMonth.getYear());
    }
}
