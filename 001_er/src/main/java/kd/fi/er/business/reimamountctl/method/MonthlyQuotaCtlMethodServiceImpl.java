/*
 * Computes quotas under the monthly control method, where each happen month is checked against
 * that month's own quota. genHappenDatePeriod maps a happen month to its first and last day.
 * groupAmountDataByHappendate sums amounts per year-month without carrying totals forward. The
 * quota getters read the single monthN field for the happen month's number, so the year plays no
 * part in picking the field.
 */
package kd.fi.er.business.reimamountctl.method;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.amount.control.AmountFreedService;
import kd.fi.er.business.amount.control.impl.AmountFreedImpl;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.CollectorsUtil;

/**
 * 月度：取指定月份的额度
 */
public class MonthlyQuotaCtlMethodServiceImpl implements QuotaCtlMethodService {
    /**
     * A non-empty preset period is returned unchanged; otherwise the happen month yields its own
     * first and last day, and null comes back when neither is set.
     */
    @Override
    public Map<String, LocalDate> genHappenDatePeriod(QuotaAmountBO quotaAmountBO) {
        //判断报销日期是否是期间
        if(quotaAmountBO.getHappenDatePeriod() != null && quotaAmountBO.getHappenDatePeriod().size() > 0){
            return quotaAmountBO.getHappenDatePeriod();
        }
        //判断报销日期是否是年月
        if(quotaAmountBO.getHappenDate() != null){
            YearMonth happenDate = quotaAmountBO.getHappenDate();
            //取happenDate月的1号
            LocalDate beginDate = LocalDate.of(happenDate.getYear(),happenDate.getMonth(),1);
            //取happenDate月的的最后一天
            LocalDate endDate = happenDate.atEndOfMonth();
            Map<String, LocalDate> datePeriod = new HashMap<>(2);
            datePeriod.put("start",beginDate);
            datePeriod.put("end",endDate);
            return datePeriod;
        }
        return null;
    }

    @Override
    public Map<YearMonth, BigDecimal> groupAmountDataByHappendate(List<ExpItemAmountBO> reimburseAmountBOs) {
        // Amounts are summed per year-month of each item's happen date; months stay separate,
        // unlike the accumulative method's year-to-date totals.
        return reimburseAmountBOs.stream().collect(Collectors.groupingBy(reimburseAmountBO -> YearMonth.from(reimburseAmountBO.getHappenDate()), CollectorsUtil.summingBigDecimal(ExpItemAmountBO::getAmount)));
    }

    /**
     * The employee quota is the month's field times a release ratio that defaults to 1. With freed
     * ratio on and control mode "1", the current month uses the freed ratio. A later month drops
     * to 0 when the freed record has nextmonthfree set, and earlier months keep a ratio of 1.
     */
    @Override
    public BigDecimal getEmpQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO quotaAmountBO) {
        BigDecimal amount = quota.getBigDecimal("month" + quotaAmountBO.getHappenDate().getMonthValue());
        BigDecimal releaseRatio = BigDecimal.ONE;

        if (quotaAmountBO.getIsByFreedRatio()) {
            AmountFreedService amountFreedService = new AmountFreedImpl();
            if("1".equals(quotaAmountBO.getCtrlMode()) && YearMonth.now().equals(quotaAmountBO.getHappenDate())) {
                // 当前月按释放比例
                releaseRatio = amountFreedService.getHaveFreededAmount(quotaAmountBO.getCompanyId(), quotaAmountBO.getExpenseItemId());
            }
            if("1".equals(quotaAmountBO.getCtrlMode()) && quotaAmountBO.getHappenDate().isAfter(YearMonth.now())) {
                // 勾选了“下月释放”，则以后月份的释放比例为0
                DynamicObject amountFeed = amountFreedService.getAmountFreed(quotaAmountBO.getCompanyId(), quotaAmountBO.getExpenseItemId());
                if (amountFeed != null && amountFeed.getBoolean("nextmonthfree")) {
                    releaseRatio = BigDecimal.ZERO;
                }
            }

        }
        return amount.multiply(releaseRatio);
    }

    /**
     * The department quota is the raw month field, with no release ratio applied.
     */
    @Override
    public BigDecimal getDeptQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {
        return quota.getBigDecimal("month" + reimAmountBO.getHappenDate().getMonthValue());
    }

}
