/*
 * Template for the quota controllers: subclasses supply the period a month belongs to, the limit
 * of a month and the period name, and this class runs the over-quota check for an employee
 * (validate) and for a department (validateDeptReim). Both checks group the bill amounts by
 * control period. For each period, in month order, they compare the period's sum with the limit
 * less the reimbursed amount, floored at zero, and stop at the first period that is over.
 * Reimbursed amounts come from the ...Between methods, called with the period's start and end
 * dates.
 */
package kd.fi.er.business.daily.service.impl;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.amount.control.AmountFreedService;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.utils.ReimburseControlUtils;

/**
 * The part the quota controllers share: a month stands for its control period (the period
 * {@link #getReimburseBillHappenDatePeriod(YearMonth)} gives), the reimbursed amount is what the
 * bills of that period used, and a bill is over its quota when its amount in a period is more than
 * the period's limit less what was reimbursed.
 */
public abstract class AbstractReimburseControlServiceImpl implements ReimburseAmountControlService {

    /**
     * Keys of the two-entry map built by period(); the period bounds are read back by these keys.
     */
    protected static final String START = "start";
    protected static final String END = "end";

    /**
     * 额度释放服务; only the monthly and accumulative controllers get one
     */
    protected AmountFreedService amountFreedService;

    /**
     * Left unset, getReleaseRatio returns 1 and limits are not reduced.
     */
    public void setAmountFreedService(AmountFreedService amountFreedService) {
        this.amountFreedService = amountFreedService;
    }

    /**
     * 控制期间的名称, shown in the over-quota message
     */
    protected abstract String getPeriodName(YearMonth yearMonth);

    /**
     * Returns on the first over period, so later periods are not checked; with no amounts, or none
     * with a happen date, the result is not over.
     */
    @Override
    public ReimburseAmountControlResultBO validate(Long companyId, Long userId, Long expenseItemId, Long currencyId,
            List<ReimburseAmountBO> mainAmountBOs, List<Long> ignoreBillIdOfSubmit) {
        for (Map.Entry<YearMonth, BigDecimal> period : sumByPeriod(mainAmountBOs).entrySet()) {
            YearMonth yearMonth = period.getKey();
            BigDecimal limit = nvl(getReimburseLimitAmountByMonth(companyId, userId, expenseItemId, currencyId, yearMonth));
            BigDecimal reimbursed = getReimbursedAmountByMonth(companyId, userId, expenseItemId, currencyId, yearMonth,
                    ignoreBillIdOfSubmit);
            // Example: limit 1000 and reimbursed 1200 give balance 0, so any positive sum is over;
            // limit 1000, reimbursed 400 and a sum of 600 is not over, since 600 is not more than
            // 600.
            BigDecimal balance = limit.subtract(reimbursed).max(BigDecimal.ZERO);
            if (period.getValue().compareTo(balance) > 0) {
                ReimburseAmountControlResultBO result = new ReimburseAmountControlResultBO(true, limit, balance,
                        currencyId, expenseItemId, getPeriodName(yearMonth), ReimburseControlUtils.getUserName(userId));
                // Whether quota data exists for the period's year is looked up only for the
                // failing period.
                result.setInTable(ReimburseAmountControlService.hasReimburseAmountData(companyId, userId, expenseItemId,
                        currencyId, Year.of(yearMonth.getYear())));
                return result;
            }
        }
        return notOver();
    }

    /**
     * Same steps as validate, using the department's limit and reimbursed amount and the
     * department's name in the result.
     */
    @Override
    public ReimburseAmountControlResultBO validateDeptReim(Long companyId, Long deptId, Long expenseItemId,
            Long currencyId, List<ReimburseAmountBO> mainAmountBOs, List<Long> ignoreBillIdOfSubmit) {
        for (Map.Entry<YearMonth, BigDecimal> period : sumByPeriod(mainAmountBOs).entrySet()) {
            YearMonth yearMonth = period.getKey();
            BigDecimal limit = nvl(getDeptReimburseLimitAmountByMonth(companyId, deptId, expenseItemId, currencyId, yearMonth));
            BigDecimal reimbursed = getDeptReimbursedAmountByMonth(companyId, deptId, expenseItemId, currencyId,
                    yearMonth, ignoreBillIdOfSubmit);
            BigDecimal balance = limit.subtract(reimbursed).max(BigDecimal.ZERO);
            if (period.getValue().compareTo(balance) > 0) {
                ReimburseAmountControlResultBO result = new ReimburseAmountControlResultBO(true, limit, balance,
                        currencyId, expenseItemId, getPeriodName(yearMonth), ReimburseControlUtils.getOrgName(deptId));
                result.setInTable(ReimburseAmountControlService.hasDeptReimburseAmountData(companyId, deptId,
                        expenseItemId, currencyId, Year.of(yearMonth.getYear())));
                return result;
            }
        }
        return notOver();
    }

    @Override
    public BigDecimal getReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId,
            YearMonth insYearMonth, List<Long> ignoreBillIds) {
        // The month is widened to its whole control period; with the quarterly controller, May
        // counts the bills from April to June.
        Map<String, LocalDate> period = getReimburseBillHappenDatePeriod(insYearMonth);
        return getUserReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId, period.get(START),
                period.get(END), ignoreBillIds);
    }

    @Override
    public BigDecimal getDeptReimbursedAmountByMonth(Long companyId, Long deptId, Long expenseItemId, Long currencyId,
            YearMonth insYearMonth, List<Long> ignoreBillIds) {
        Map<String, LocalDate> period = getReimburseBillHappenDatePeriod(insYearMonth);
        return getDeptReimbursedAmountBetween(companyId, deptId, expenseItemId, currencyId, period.get(START),
                period.get(END), ignoreBillIds);
    }

    @Override
    public BigDecimal getAuditReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId,
            YearMonth insYearMonth) {
        Map<String, LocalDate> period = getReimburseBillHappenDatePeriod(insYearMonth);
        return getAuditReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId, period.get(START),
                period.get(END));
    }

    /**
     * The current month's quota released by today, by the release rule of the company and item:
     * a month after the current one has nothing released when the rule releases next month.
     */
    protected BigDecimal getReleaseRatio(Long companyId, Long expenseItemId, YearMonth yearMonth) {
        // Without a release service the full limit applies.
        if (amountFreedService == null) {
            return BigDecimal.ONE;
        }
        // For the current month the ratio is the share released as of today, from 0 to 1.
        if (YearMonth.now().equals(yearMonth)) {
            return amountFreedService.getHaveFreededAmount(companyId, expenseItemId);
        }
        if (yearMonth.isAfter(YearMonth.now())) {
            DynamicObject amountFreed = amountFreedService.getAmountFreed(companyId, expenseItemId);
            if (amountFreed != null && amountFreed.getBoolean("nextmonthfree")) {
                return BigDecimal.ZERO;
            }
        }
        // Months before the current one, and future months without nextmonthfree, are released in
        // full.
        return BigDecimal.ONE;
    }

    protected static Map<String, LocalDate> period(LocalDate start, LocalDate end) {
        Map<String, LocalDate> period = new HashMap<>(2);
        period.put(START, start);
        period.put(END, end);
        return period;
    }

    /**
     * Treats a missing limit or amount as zero, so a month without a set quota has a limit of zero
     * and any positive amount in it is over.
     */
    protected static BigDecimal nvl(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * The amounts summed per control period, each period keyed by the month of its first amount.
     */
    private Map<YearMonth, BigDecimal> sumByPeriod(List<ReimburseAmountBO> amountBOs) {
        // Keyed by the period's start date, so months of one period share the key of whichever
        // month came first in the list; with quarterly control, amounts dated in May and then in
        // April both go under May.
        Map<LocalDate, YearMonth> periodMonths = new TreeMap<>();
        // TreeMap so that periods are checked in calendar order of their key months.
        Map<YearMonth, BigDecimal> sums = new TreeMap<>();
        if (amountBOs == null) {
            return sums;
        }
        for (ReimburseAmountBO amountBO : amountBOs) {
            // Amounts without a happen date are skipped and never checked against any quota.
            if (amountBO.getHappenDate() == null) {
                continue;
            }
            YearMonth yearMonth = YearMonth.from(amountBO.getHappenDate());
            LocalDate start = getReimburseBillHappenDatePeriod(yearMonth).get(START);
            YearMonth key = periodMonths.computeIfAbsent(start, s -> yearMonth);
            // A null amount adds zero.
            sums.merge(key, nvl(amountBO.getAmount()), BigDecimal::add);
        }
        return sums;
    }

    private static ReimburseAmountControlResultBO notOver() {
        ReimburseAmountControlResultBO result = new ReimburseAmountControlResultBO();
        result.setOver(false);
        return result;
    }
}
