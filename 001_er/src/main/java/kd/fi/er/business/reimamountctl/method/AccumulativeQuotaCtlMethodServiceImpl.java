/*
 * Computes quotas under the accumulative control method, where a year's monthly quotas add up
 * toward a running limit. genHappenDatePeriod turns a happen month into a span that starts on 1
 * January of its year and ends today, or on 31 December for another year.
 * groupAmountDataByHappendate turns per-item amounts into year-to-date totals per month. The two
 * quota getters sum the quota record's monthN fields from month 1 up to a cutoff month. The year
 * of the happen date, not its month, picks the range, and the current date sets the cutoff.
 */
package kd.fi.er.business.reimamountctl.method;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.amount.control.AmountFreedService;
import kd.fi.er.business.amount.control.impl.AmountFreedImpl;
import kd.fi.er.business.daily.service.model.ReimburseAmountBO;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.CollectorsUtil;

public class AccumulativeQuotaCtlMethodServiceImpl implements QuotaCtlMethodService {

    /**
     * A non-empty preset period is returned unchanged; otherwise the span is built from the happen
     * month, and null comes back when neither is set. For a happen month in the current year the
     * span runs from 1 January to today; for any other year, including a later one, it ends on 31
     * December.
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
            //取happenDate所在年的1月1日——当前日期
            LocalDate beginDate = LocalDate.of(happenDate.getYear(),1,1);
            LocalDate endDate = LocalDate.now();
            if(happenDate.getYear() != Year.now().getValue()){
                //非当前年则取happenDate所在年的最后一天
                endDate = LocalDate.of(happenDate.getYear(),12,31);;
            }
            Map<String, LocalDate> datePeriod = new HashMap<>(2);
            datePeriod.put("start",beginDate);
            datePeriod.put("end",endDate);
            return datePeriod;
        }
        return null;
    }


    /**
     * Sums amounts per year-month, then walks the months in ascending order with a running total
     * that resets when the year changes, so each month maps to its year-to-date sum. Example: Jan
     * 100 and Mar 50 of one year plus Feb 30 of the next give Jan 100, Mar 150 and next-year Feb
     * 30. It needs at least one item, since the first sorted key seeds the year, and the returned
     * HashMap is not ordered.
     */
    @Override
    public Map<YearMonth, BigDecimal> groupAmountDataByHappendate(List<ExpItemAmountBO> expItemAmountBOS) {
        Map<YearMonth, BigDecimal> yearMonthAmount = expItemAmountBOS.stream()
                .collect(Collectors.groupingBy(e -> YearMonth.from(e.getHappenDate()), CollectorsUtil.summingBigDecimal(ExpItemAmountBO::getAmount)));
        List<YearMonth> collect = yearMonthAmount.keySet().stream().sorted().collect(Collectors.toList());
        int year = collect.get(0).getYear();
        BigDecimal tempAmount = BigDecimal.ZERO;
        HashMap<YearMonth, BigDecimal> yearMonthBigDecimalHashMap = new HashMap<>();
        for (int i = 0; i < collect.size(); i++) {
            YearMonth key = collect.get(i);
            BigDecimal value = yearMonthAmount.get(key);
            //年月与上一个年月是同一年
            if (year == key.getYear()) {
                tempAmount = tempAmount.add(value);
            } else {
                // 年月与上一个年月不是同一年
                year = key.getYear();
                tempAmount = value;
            }
            yearMonthBigDecimalHashMap.put(key, tempAmount);
        }
        return yearMonthBigDecimalHashMap;
    }


    /**
     * Groups three sample amounts by year alone, keying each on January of its year, and prints
     * the map: 100 and 200 in one year give 300, and the 300 in the next year gives 300.
     */
    public static void main(String[] args) {
        ReimburseAmountBO reimburseAmountBO1 = new ReimburseAmountBO();
        reimburseAmountBO1.setAmount(new BigDecimal("100"));
        reimburseAmountBO1.setHappenDate(LocalDate.of(2021,1,1));

        ReimburseAmountBO reimburseAmountBO2 = new ReimburseAmountBO();
        reimburseAmountBO2.setAmount(new BigDecimal("200"));
        reimburseAmountBO2.setHappenDate(LocalDate.of(2021,6,12));

        ReimburseAmountBO reimburseAmountBO3 = new ReimburseAmountBO();
        reimburseAmountBO3.setAmount(new BigDecimal("300"));
        reimburseAmountBO3.setHappenDate(LocalDate.of(2022,5,1));

        List<ReimburseAmountBO> reimburseAmountBOs = new ArrayList<>();
        reimburseAmountBOs.add(reimburseAmountBO1);
        reimburseAmountBOs.add(reimburseAmountBO2);
        reimburseAmountBOs.add(reimburseAmountBO3);

        Map<YearMonth, BigDecimal> collect = reimburseAmountBOs.stream().collect(Collectors.groupingBy(e -> YearMonth.of(e.getHappenDate().getYear(),1), CollectorsUtil.summingBigDecimal(ReimburseAmountBO::getAmount)));
        System.out.println(collect);
    }



    /**
     * Sums the monthN fields in full for months before the cutoff and adds the cutoff month scaled
     * by a release ratio. The cutoff is today's month when the happen month is in the current
     * year, else 12; the happen month itself is not used. Example: with today in May and a ratio
     * of 0.5, months 1 to 4 count in full plus half of month 5.
     */
    @Override
    public BigDecimal getEmpQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {
        YearMonth yearMonth = reimAmountBO.getHappenDate();
        int monthValue = LocalDate.now().getMonthValue();
        if (yearMonth.getYear() != Year.now().getValue()) {
            monthValue = 12;
        }

        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 1; i < monthValue; i++) {
            amount = amount.add(quota.getBigDecimal("month" + i));
        }
        BigDecimal currMonthAmount = quota.getBigDecimal("month" + monthValue);

        // 仅当前月额度按释放比例计算
        BigDecimal releaseRatio = BigDecimal.ONE;
        // The ratio is looked up only when the quota is by freed ratio and the control mode is
        // "1"; otherwise it stays 1 and the cutoff month counts in full.
        if (reimAmountBO.getIsByFreedRatio() && "1".equals(reimAmountBO.getCtrlMode())) {
            AmountFreedService amountFreedService = new AmountFreedImpl();
            releaseRatio = amountFreedService.getHaveFreededAmount(reimAmountBO.getCompanyId(), reimAmountBO.getExpenseItemId());
        }
        currMonthAmount = currMonthAmount.multiply(releaseRatio);

        return amount.add(currMonthAmount);
    }

    /**
     * Uses the same cutoff as the employee quota, but sums months 1 through the cutoff in full,
     * with no release ratio.
     */
    @Override
    public BigDecimal getDeptQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {
        YearMonth yearMonth = reimAmountBO.getHappenDate();
        int monthValue = LocalDate.now().getMonthValue();
        if (yearMonth.getYear() != Year.now().getValue()) {
            monthValue = 12;
        }

        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 1; i <= monthValue; i++) {
            amount = amount.add(quota.getBigDecimal("month" + i));
        }
        return amount;
    }
}
