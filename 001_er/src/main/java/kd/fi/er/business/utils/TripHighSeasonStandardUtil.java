/*
 * Counts how many days of a trip fall in the peak season set up for a trip area, keeps peak days
 * within the standard day count in form rows, and prices a row from its ordinary and peak daily
 * standards. getDateRangeByTripArea loads the area's month/day ranges into two lists sorted by
 * start date, one anchored in a leap template year and one in a common template year. The day
 * counters shift a list in place to the year they need, so each per-year step moves the list again
 * before reading it. getHighSeasonDays splits a trip by calendar year and sums the per-year
 * overlap from calHighSeasonDaysByOneYearRange. It then adds the subsidy delay from
 * compensateDayCount when the trip ends in peak season, and the overload taking the previous row's
 * end date subtracts that delay again for chained subsidy rows.
 */
package kd.fi.er.business.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.tripstd.service.imp.ErTripStdControlServiceImpl;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.common.constant.formproperties.mainbill.trip.TripReimburseBill;

import org.apache.commons.lang3.StringUtils;

public class TripHighSeasonStandardUtil {
    private static Log logger = LogFactory.getLog(TripHighSeasonStandardUtil.class);
    /**
     * Attribute codes compared with the expense item's "attribute" string in the sub-entry
     * checkAndSetHighSeasonDays; only items carrying one of these codes have their peak days
     * limited there.
     */
    protected static final String[] ACCD_ALLOWANCE_ATTRIBUTE = {"5", "1"};//生活补助 , 市内交通补助

    /**
     * 计算实际旺季天数
     *
     * @param begin
     * @param end
     * @param area
     * @return
     */
    public static BigDecimal getHighSeasonDays(Long companyId, Date begin, Date end, DynamicObject area, DynamicObject expenseitem) {
        // Delegates with the trip-date control flag set to false.
        return getHighSeasonDays(companyId, begin, end, area, expenseitem, false);
    }

    @Deprecated
    /**
     * @deprecated 迁移ErTripStdControlServiceImpl的addDaysBySubsidiesDayControl方法来实现不能岁补助天数进行多算
     * @param delay
     * @see kd.fi.er.business.tripstd.service.imp.ErTripStdControlServiceImpl#addDaysBySubsidiesDayControl(java.math.BigDecimal, int)
     */
    public static BigDecimal getHighSeasonDays(BigDecimal delay, Date begin, Date end, DynamicObject area, DynamicObject expenseitem) {
        // Ignores every argument and returns zero.
        return BigDecimal.ZERO;
    }

    /**
     * 计算实际旺季天数
     *
     * @param begin
     * @param end
     * @param area
     * @return
     */
    public static BigDecimal getHighSeasonDays(Date begin, Date end, DynamicObject area) {
        // With no company and no expense item, compensateDayCount adds nothing, because it needs
        // both to add the subsidy delay; the result is the calendar overlap alone.
        return getHighSeasonDays((Long) null, begin, end, area, null);
    }

    @Deprecated
    /**
     * @deprecated 逻辑移至kd.fi.er.business.tripstd.service.imp.ErTripStdControlServiceImpl.addDaysBySubsidiesDayControl(java.math.BigDecimal, int)实现
     * @see kd.fi.er.business.tripstd.service.imp.ErTripStdControlServiceImpl#addDaysBySubsidiesDayControl(java.math.BigDecimal, int)
     */
    public static BigDecimal getHighSeasonDays(Long companyId, Date begin, Date end, DynamicObject tripArea, DynamicObject expenseitem, RefObject<BigDecimal> ref) {
        // Ignores every argument and returns zero; ref is not written.
        return BigDecimal.ZERO;
    }

    /**
     * 计算实际旺季天数
     *
     * @param begin
     * @param end
     * @param tripArea
     * @return
     */
    public static BigDecimal getHighSeasonDays(Long companyId, Date begin, Date end, DynamicObject tripArea, DynamicObject expenseitem, boolean isOpenTripDateControl) {
        // Any null date or area yields zero before the area is loaded.
        if (isNullDimensionOfHighSeasonDay(begin, end, tripArea)) {
            return BigDecimal.ZERO;
        }

        // Two separate lists are built from the same area rows because the helpers below shift a
        // list in place to the year they count. The lists are new on every call, so that shifting
        // never reaches another call.
        List<DateRange> leapYearDateRangeList = getDateRangeByTripArea(tripArea, true);
        List<DateRange> commonYearDateRangeList = getDateRangeByTripArea(tripArea, false);
        // An area with no date-entry rows has no peak season, so zero days.
        if (leapYearDateRangeList.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal highSeasonDays = BigDecimal.ZERO;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(begin);
        int startYear = calendar.get(Calendar.YEAR);

        calendar.setTime(end);
        int endYear = calendar.get(Calendar.YEAR);

        // The trip is split by calendar year. A negative difference (end before begin) leaves the
        // calendar part at zero, though the compensation below is still added.
        int diff = endYear - startYear;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if (diff > 0) {
            // For a trip crossing years, the begin year is counted from begin up to 1 January of
            // the next year and the end year from its 1 January up to end. Any whole years between
            // are added from per-year totals. On a ParseException the trace is logged and whatever
            // was summed so far is kept.
            try {
                if (diff > 1) {
                    // Whole-year totals are computed once, over 2020 for leap years and 2021 for
                    // common years, and reused for each middle year. Example: a trip from 2019 to
                    // 2025 adds the leap total for 2020 and 2024 and the common total for 2021,
                    // 2022 and 2023.
                    BigDecimal isLeapYearDayCount = calHighSeasonDaysByOneYearRange(2020, format.parse("2020-1-1"), format.parse("2021-1-1"), leapYearDateRangeList,
                            commonYearDateRangeList);
                    BigDecimal isCommYearDayCount = calHighSeasonDaysByOneYearRange(2021, format.parse("2021-1-1"), format.parse("2022-1-1"), leapYearDateRangeList,
                            commonYearDateRangeList);

                    for (int midYear = (startYear + 1); midYear < endYear; midYear++) {
                        highSeasonDays = highSeasonDays
                                .add(isLeapYear(midYear) ? isLeapYearDayCount : isCommYearDayCount);
                    }
                }
                //计算开头

                highSeasonDays = highSeasonDays.add(calHighSeasonDaysByOneYearRange(startYear, begin,
                        format.parse((startYear + 1) + "-1-1"), leapYearDateRangeList, commonYearDateRangeList));
                //计算结尾

                highSeasonDays = highSeasonDays.add(calHighSeasonDaysByOneYearRange(endYear, format.parse(endYear + "-1-1"),
                        end, leapYearDateRangeList, commonYearDateRangeList));
            } catch (ParseException exception) {
                // The stack trace is written into a string so the whole trace lands in one error
                // log entry.
                StringWriter out = new StringWriter();
                exception.printStackTrace(new PrintWriter(out, true));
                String errMsg = out.toString();
                logger.error(errMsg);
            }

        } else if (diff == 0) {
            // A same-year trip is counted in one pass over that year's ranges.
            highSeasonDays = calHighSeasonDaysByOneYearRange(startYear, begin, end, leapYearDateRangeList,
                    commonYearDateRangeList);
        }

        // The compensation is tested against the end year's ranges only, so only where the trip
        // ends decides it.
        return highSeasonDays.add(compensateDayCount(companyId, expenseitem, endYear, end, leapYearDateRangeList, commonYearDateRangeList, isOpenTripDateControl));
    }

    public static BigDecimal getDelayDay(Long companyId) {
        // The company's subsidy-day setting is turned into a day count by letting the control
        // service add its extra days to zero. The same value is added by compensateDayCount and
        // subtracted by the overload taking the previous row's end date.
        int subsidiesDayControl = ErCommonUtils.getSubsidiesDays(companyId);
        ErTripStdControlServiceImpl erTripStdControlService = new ErTripStdControlServiceImpl();
        return erTripStdControlService.addDaysBySubsidiesDayControl(BigDecimal.ZERO, subsidiesDayControl);
    }

    /**
     * 计算标准总额
     *
     * @param highSeason
     * @param entry
     * @return
     */
    public static BigDecimal getStandardamountTotal(boolean highSeason, DynamicObject entry) {
        // Reads the ordinary and peak daily standards and the total and peak day counts from the
        // entry row.
        BigDecimal tripSTDAmount = entry.getBigDecimal("tripstandardamount");
        BigDecimal caldaycount = entry.getBigDecimal("caldaycount");
        BigDecimal highSeasonTripSTDAmount = entry.getBigDecimal("hightripstandardamount");
        BigDecimal highSeasonDayCount = entry.getBigDecimal("highseasondaycount");
        BigDecimal oriMaxStdAmount = null;
        // With peak season, the non-peak days use the ordinary rate and the peak days use the peak
        // rate. Example: ordinary 300, peak 500, and 5 days of which 2 are peak gives 300 × 3 +
        // 500 × 2 = 1900. Without peak season the same row gives 300 × 5 = 1500.
        if (highSeason) {
            oriMaxStdAmount = tripSTDAmount.multiply(caldaycount.subtract(highSeasonDayCount));
            oriMaxStdAmount = oriMaxStdAmount.add(highSeasonTripSTDAmount.multiply(highSeasonDayCount));
        } else {
            oriMaxStdAmount = tripSTDAmount.multiply(caldaycount);
        }

        return oriMaxStdAmount;
    }

    /**
     * 行中，生活补助和市内交通补助的旺季天数要小于等于标准天数
     *
     * @param view
     * @param dataModel
     * @param rowIndex
     * @param parentIndex
     * @param oldDayCount
     * @return
     */
    public static boolean checkAndSetHighSeasonDays(IFormView view, IDataModel dataModel, int rowIndex, int parentIndex, BigDecimal oldDayCount) {
        // Reads the values from a sub-entry row under the given parent row. A missing value on
        // either field means nothing is checked and false is returned.
        BigDecimal caldayCount = (BigDecimal) dataModel.getValue("caldaycount", rowIndex, parentIndex);
        BigDecimal highSeasonDayCount = (BigDecimal) dataModel.getValue("highseasondaycount", rowIndex, parentIndex);
        if (caldayCount == null || highSeasonDayCount == null) {
            return false;
        }
        List<String> accAttributeList = Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE);
        DynamicObject tripExp = (DynamicObject) dataModel.getValue("expenseitem", rowIndex, parentIndex);
        // Only expense items whose attribute is one of ACCD_ALLOWANCE_ATTRIBUTE are limited, so
        // other items may keep more peak days than standard days. A null expense item also skips
        // the check.
        if (tripExp != null && accAttributeList.contains(tripExp.getString("attribute"))
                && highSeasonDayCount.compareTo(caldayCount) > 0) {
            // The rejected value is replaced by the caller's previous value, not by the standard
            // day count. Returning true tells the caller the edit was undone and a tip was shown.
            dataModel.setValue("highseasondaycount", oldDayCount, rowIndex, parentIndex);
            view.showTipNotification(ResManager.loadKDString("旺季天数不允许大于标准天数。", "TripHighSeasonStandardUtil_0",
                    "fi-er-business"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * 行中旺季天数要小于等于标准天数，超出时恢复为原值
     *
     * @param view
     * @param dataModel
     * @param rowIndex
     * @param oldDayCount
     * @return
     */
    public static boolean checkAndSetHighSeasonDays(IFormView view, IDataModel dataModel, int rowIndex, BigDecimal oldDayCount) {
        // Works on a top-level entry row and, unlike the sub-entry version, checks every expense
        // item regardless of its attribute.
        BigDecimal caldayCount = (BigDecimal) dataModel.getValue("caldaycount", rowIndex);
        BigDecimal highSeasonDayCount = (BigDecimal) dataModel.getValue("highseasondaycount", rowIndex);
        if (caldayCount == null || highSeasonDayCount == null) {
            return false;
        }
        if (highSeasonDayCount.compareTo(caldayCount) > 0) {
            // The old value is restored inside init mode.
            dataModel.beginInit();
            // beginInit and endInit must stay paired around the restore so the model leaves init
            // mode again.
            dataModel.setValue("highseasondaycount", oldDayCount, rowIndex);
            dataModel.endInit();
            view.showTipNotification(ResManager.loadKDString("旺季天数不允许大于标准天数。", "TripHighSeasonStandardUtil_0",
                    "fi-er-business"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * 行中旺季天数要小于等于标准天数，超出时设为标准天数
     *
     * @param dataModel
     * @param rowIndex
     * @param parentIndex
     * @return
     */
    public static boolean checkAndSetHighSeasonDay(IDataModel dataModel, int rowIndex, int parentIndex) {
        // This sub-entry variant takes no view: instead of restoring an old value it clamps the
        // peak days to the standard days and shows no message. Example: 6 peak days against 4
        // standard days becomes 4 and returns true.
        BigDecimal caldayCount = (BigDecimal) dataModel.getValue("caldaycount", rowIndex, parentIndex);
        BigDecimal highSeasonDayCount = (BigDecimal) dataModel.getValue("highseasondaycount", rowIndex, parentIndex);
        if (caldayCount == null || highSeasonDayCount == null) {
            return false;
        }

        if (highSeasonDayCount.compareTo(caldayCount) > 0) {
            dataModel.setValue("highseasondaycount", caldayCount, rowIndex, parentIndex);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 行中旺季天数要小于等于标准天数，超出时设为标准天数
     *
     * @param dataModel
     * @param rowIndex
     * @return
     */
    public static boolean checkAndSetHighSeasonDay(IDataModel dataModel, int rowIndex) {
        // Same clamping as the sub-entry variant, addressed by the top-level row index only.
        BigDecimal caldayCount = (BigDecimal) dataModel.getValue("caldaycount", rowIndex);
        BigDecimal highSeasonDayCount = (BigDecimal) dataModel.getValue("highseasondaycount", rowIndex);
        if (caldayCount == null || highSeasonDayCount == null) {
            return false;
        }
        if (highSeasonDayCount.compareTo(caldayCount) > 0) {
            dataModel.setValue("highseasondaycount", caldayCount, rowIndex);
            return true;
        } else {
            return false;
        }
    }

    private static boolean isNullDimensionOfHighSeasonDay(Date begin, Date end, DynamicObject area) {
        // A missing begin, end or area makes every peak-day count zero.
        return begin == null || end == null || area == null;
    }

    /**
     * @param begin
     * @param end
     * @param tripArea
     * @return 日期区间是否与旺季范围有交集
     */
    public static boolean isHighSeason(Date begin, Date end, DynamicObject tripArea) {
        // Reports whether the span touches any peak range, using the same leap and common template
        // lists as the day count.
        if (begin == null || end == null || tripArea == null) {
            return false;
        }
        List<DateRange> isLeapDateRangeList = getDateRangeByTripArea(tripArea, true);
        List<DateRange> isCommonDateRangeList = getDateRangeByTripArea(tripArea, false);
        if (isLeapDateRangeList.isEmpty()) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(begin);
        int startYear = calendar.get(Calendar.YEAR);

        calendar.setTime(end);
        int endYear = calendar.get(Calendar.YEAR);

        int diff = endYear - startYear;
        // A span that reaches over a whole calendar year overlaps some range once the area has at
        // least one.
        if (diff > 1) {
            return true;
        } else if (diff > 0) {
            List<DateRange> dateRanges;
            // Across exactly one year boundary, begin only needs to fall on or before a range end
            // in its own year, because the span runs on to 31 December.
            dateRanges = isLeapYear(startYear) ? isLeapDateRangeList : isCommonDateRangeList;
            dateRanges.stream().forEach(record -> record.incrementToDesYear(startYear));
            //判断begin
            boolean isHighSeason = dateRanges.stream()
                    .anyMatch(dateRange -> begin.getTime() <= dateRange.getEndDate().getTime());
            //如果两个日期有1个为旺季，则为true
            if (isHighSeason) {
                return isHighSeason;
            }
            // Otherwise the end year is checked, and end must reach a range start. When both years
            // use the same list, that list is simply shifted again to the end year.
            dateRanges = isLeapYear(endYear) ? isLeapDateRangeList : isCommonDateRangeList;
            dateRanges.stream().forEach(record -> record.incrementToDesYear(endYear));

            return dateRanges.stream()
                    .anyMatch(dateRange -> end.getTime() >= dateRange.getStartDate().getTime());
        } else if (diff == 0) {
            List<DateRange> dateRanges;
            dateRanges = isLeapYear(startYear) ? isLeapDateRangeList : isCommonDateRangeList;
            dateRanges.stream().forEach(record -> record.incrementToDesYear(startYear));
            // Within one year, a range overlaps when it ends no earlier than begin and starts no
            // later than end; touching on a single day counts.
            return dateRanges.stream()
                    .anyMatch(dateRange -> begin.getTime() <= dateRange.getEndDate().getTime() &&
                            end.getTime() >= dateRange.getStartDate().getTime());
        } else {
            return false;
        }
    }

    @Deprecated
    /**
     * @deprecated 高淡旺季天数算法变更，已不需要这种算法了
     */
    public static Set getMonths(Date begin, Date end) {
        // Collects the month numbers (1 to 12) touched by the span and drops the years; null dates
        // give an empty set.
        Set months = new HashSet(2);
        if (begin != null && end != null) {
            Calendar cbegin = Calendar.getInstance();
            cbegin.setTime(begin);
            // Starting from the first of begin's month lets the loop visit every month start
            // before end.
            cbegin.set(Calendar.DAY_OF_MONTH, 1);
            Calendar cend = Calendar.getInstance();
            cend.setTime(end);
            while (cbegin.before(cend)) {
                int m = getMonthByDate(cbegin.getTime());
                months.add(Integer.valueOf(m));
                // Field 2 is Calendar.MONTH, so this steps one month. Example: 2023-11-15 to
                // 2024-01-10 visits November, December and January, then adds end's month January
                // again, giving {11, 12, 1}.
                cbegin.add(2, 1);
            }
            months.add(getMonthByDate(end));
            return months;
        } else {
            return months;
        }
    }

    @Deprecated
    /**
     * @deprecated 高淡旺季天数算法变更，本方法已不需要
     * @param tripArea
     * @return
     */
    public static Set getHighMonthsStandard(DynamicObject tripArea) {
        Set highMonthsStandard = new HashSet();

        DynamicObject area = tripArea;
        // The area stores peak months as a comma-separated string. Blank or missing data gives an
        // empty set and an info log entry.
        if (area != null && !StringUtils.isBlank(area.getString("mulcombofield"))) {
            String mulcombofield = area.getString("mulcombofield");
            String[] months = mulcombofield.split(",");
            for (String m : months) {
                // Empty pieces, as from a doubled or trailing comma, are skipped; a non-numeric
                // piece makes Integer.parseInt throw NumberFormatException.
                if (!StringUtils.isEmpty(m)) {
                    highMonthsStandard.add(Integer.parseInt(m));
                }
            }
            return highMonthsStandard;
        } else {
            logger.info("出差地域无数据,地域");
            return highMonthsStandard;
        }
    }


    @Deprecated
    /**
     * @deprecated 高淡旺季天数算法变更，已不需要这种算法了
     */
    protected static BigDecimal getHighSeasonDays(Date begin, Date end, BigDecimal delay, DynamicObject tripArea) {
        return BigDecimal.ZERO;
    }

    @Deprecated
    /**
     * @deprecated 高淡旺季天数算法变更，本方法已不需要
     * @param begin
     * @param end
     * @param datePeriodList
     */
    private static void splitByMonth(Date begin, Date end, List<DatePeriod> datePeriodList) {
        // Each period ends on the first day of the following month, which is also the next
        // period's begin, so neighbouring periods share that boundary. The recursion stops with a
        // final period ending at end.
        Date newBegin = getNextMonthFirstDay(begin);
        if (newBegin.before(end)) {
            DatePeriod datePeriod = new DatePeriod(begin, newBegin);
            datePeriodList.add(datePeriod);
            splitByMonth(newBegin, end, datePeriodList);
        } else {
            DatePeriod datePeriod = new DatePeriod(begin, end);
            datePeriodList.add(datePeriod);
        }
    }

    @Deprecated
    /**
     * @deprecated 高淡旺季天数算法变更，本方法已不需要
     * @param date
     * @return
     */
    protected static Date getNextMonthFirstDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Day-of-month is set to 1 before the month is added, and the input's time of day is kept.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTime();
    }

    @Deprecated
    /**
     * @deprecated 高淡旺季天数算法变更，本方法已不需要
     * @param date
     * @return
     */
    protected static Integer getMonthByDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months are zero-based, hence the +1 to give 1 to 12.
        return calendar.get(Calendar.MONTH) + 1;

    }


    @Deprecated
    /**
     * @deprecated 高淡旺季天数算法变更，本方法已不需要
     */
    private static class DatePeriod {

        /**
         * Begin and end of one period, filled by splitByMonth.
         */
        private Date begin;
        private Date end;

        public DatePeriod(Date begin, Date end) {
            this.begin = begin;
            this.end = end;
        }

        public Date getBegin() {
            return begin;
        }

        public void setBegin(Date begin) {
            this.begin = begin;
        }

        public Date getEnd() {
            return end;
        }

        public void setEnd(Date end) {
            this.end = end;
        }
    }

    /**
     * 根据上一行的结束时间以及当前行的开始时间区间计算旺季天数
     *
     * @param companyId
     * @param preRowEndDate 上一行结束时间
     * @param begin         行开始时间
     * @param end           行结束时间
     * @param tripArea      出差地域
     * @param expenseItem   费用类型
     * @param isOpenTripDateControl
     * @return 区间的旺季天数
     */
    public static BigDecimal getHighSeasonDays(Long companyId, Date preRowEndDate, Date begin, Date end,
                                               DynamicObject tripArea, DynamicObject expenseItem, boolean isOpenTripDateControl) {
        // The main count already includes the subsidy delay whenever end is in peak season. For a
        // subsidy row that starts no later than the previous row's end, that delay is taken out
        // again so it is not added on both rows.
        if (isNullDimensionOfHighSeasonDay(begin, end, tripArea)) {
            return BigDecimal.ZERO;
        }
        BigDecimal highSeasonDays =
                getHighSeasonDays(companyId, begin, end, tripArea, expenseItem, isOpenTripDateControl);
        //开启出差日期控制且end为旺季时，扣减补助多算的天数
        if (isOpenTripDateControl && isHighSeason(end, end, tripArea)) {
            //费用类型为补助，且上一行结束时间不早于本行开始时间
            if (expenseItem != null && preRowEndDate != null
                    && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(),
                    expenseItem.getString("attribute"))
                    && preRowEndDate.getTime() >= begin.getTime()) {
                // Example: with a delay of 1, a row from 3 to 5 August inside a 1 July to 31
                // August range counts 2 days plus the delay, 3. If the previous row ended on 3
                // August, the delay is removed and 2 remain.
                highSeasonDays = highSeasonDays.subtract(getDelayDay(companyId));
            }
        }
        return highSeasonDays;
    }


    /**
     * Counts the peak days between begin and end within one year, after shifting that year's list
     * in place. The list must be sorted by start date for the early break to hold.
     */
    private static BigDecimal calHighSeasonDaysByOneYearRange(int year, Date begin, Date end,
                                                              List<DateRange> leapDateRange, List<DateRange> commDateRange) {
        List<DateRange> dateRanges = isLeapYear(year) ? leapDateRange : commDateRange;
        dateRanges.stream()
                .forEach(dateRange -> dateRange.incrementToDesYear(year));
        long beginTime = begin.getTime();
        long endTime = end.getTime();
        long dayCount = 0L;
        long compensateDay = 0L;
        for (DateRange range : dateRanges) {
            long rangeStartTime = range.getStartDate().getTime();
            long rangeEndTime = range.getEndDate().getTime();
            //旺季结束日落在区间内且早于区间结束时，补一天
            if (rangeEndTime < endTime && rangeEndTime >= beginTime) {
                // A range that ends at or after begin and strictly before end adds one day,
                // because calcDays counts whole days between two instants and would otherwise
                // leave out the range's last day. Example: range 1 July to 31 August and span 10
                // July to 5 September give 52 days from the first branch plus this 1, so 53.
                compensateDay += 1L;
            }
            //区间开始在旺季内，区间结束不早于旺季结束
            if (beginTime > rangeStartTime && endTime >= rangeEndTime
                    && beginTime <= rangeEndTime) {
                // The span starts inside the range and runs past its end, so the days from begin
                // to the range end are counted.
                dayCount += calcDays(beginTime, rangeEndTime);
                //区间覆盖整个旺季
            } else if (beginTime <= rangeStartTime && endTime >= rangeEndTime) {
                dayCount += calcDays(rangeStartTime, rangeEndTime);
                //区间结束在旺季内
            } else if (beginTime <= rangeStartTime && endTime < rangeEndTime
                    && rangeStartTime <= endTime) {
                // The span ends inside the range, so the days from range start to end are counted
                // without end's own day; compensateDayCount may add the subsidy delay in that
                // case.
                dayCount += calcDays(rangeStartTime, endTime);
                //区间在旺季内
            } else if (beginTime > rangeStartTime && endTime < rangeEndTime) {
                // The span lies strictly inside the range, so the plain distance from begin to end
                // is used.
                dayCount += calcDays(beginTime, endTime);
            } else if (endTime < rangeStartTime) {
                // Ranges are sorted by start, so once end is before a start no later range can
                // overlap.
                break;
            }
        }
        return new BigDecimal(dayCount).add(new BigDecimal(compensateDay));
    }

    private static BigDecimal compensateDayCount(Long companyId, DynamicObject expenseitem,
                                                 int year, Date end, List<DateRange> leapDateRange,
                                                 List<DateRange> commDateRange, boolean isOpenTripDateControl) {
        BigDecimal delay = BigDecimal.ZERO;
        // Uses the end year's list, shifted in place to that year, so it is correct even after the
        // year loop has shifted that list to another year.
        List<DateRange> dateRanges = isLeapYear(year) ? leapDateRange : commDateRange;
        dateRanges.stream()
                .forEach(record -> record.incrementToDesYear(year));
        for (DateRange dateRange : dateRanges) {
            //end落在旺季区间内
            if (end.getTime() >= dateRange.getStartDate().getTime() && end.getTime() <= dateRange.getEndDate()
                    .getTime()) {
                // If the caller has set up the thread-local flag for this thread, it is marked
                // true when end lies in peak season; a thread with no value set stays unmarked.
                if (TripReimburseBill.objectThreadLocal.get() != null) {
                    TripReimburseBill.objectThreadLocal.set(true);
                }
            }
        }
        // The delay is returned only for a known company and an expense item whose attribute
        // equals the subsidy attribute, and only when end falls in a range, boundaries included.
        // Every other case adds zero.
        if (companyId != null && expenseitem != null
                && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(),
                expenseitem.getString("attribute"))) {
            // The delay is fetched before the range test, so the company setting is read even when
            // the result ends up zero.
            delay = getDelayDay(companyId);
            for (DateRange dateRange : dateRanges) {
                //end落在旺季区间内
                if (end.getTime() >= dateRange.getStartDate().getTime() && end.getTime() <= dateRange.getEndDate()
                        .getTime()) {
                    return delay;
                }
            }
        }

        return BigDecimal.ZERO;
    }

    private static class DateRange {
        /**
         * incrementToDesYear moves start and end together, and each list holds its own instances.
         */
        private Date startDate;

        private Date endDate;

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        //闰年时2月29日按2月28日处理
        public DateRange(String year, String startMonth, String startDay,
                         String endMonth, String endDay) throws ParseException {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            if (isLeapYear(Integer.parseInt(year))) {
                if (StringUtils.equals(startMonth, "2") && StringUtils.equals(startDay, "29")) {
                    startDay = "28";
                }
                if (StringUtils.equals(endMonth, "2") && StringUtils.equals(endDay, "29")) {
                    endDay = "28";
                }
            }
            // The month and day strings come straight from the area row; one- and two-digit forms
            // both parse with this pattern.
            startDate = format.parse(year + "-" + startMonth + "-" + startDay);
            endDate = format.parse(year + "-" + endMonth + "-" + endDay);
        }

        public void incrementToDesYear(int desYear) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            // Adds the difference between the target year and the stored year, so repeated calls
            // move the range to any target from wherever it currently is. Month, day and time stay
            // the same except where Calendar clamps a 29 February.
            calendar.add(Calendar.YEAR, desYear - calendar.get(Calendar.YEAR));
            startDate = calendar.getTime();

            calendar.setTime(endDate);
            calendar.add(Calendar.YEAR, desYear - calendar.get(Calendar.YEAR));
            endDate = calendar.getTime();
        }
    }

    private static Long calcDays(long startDate, long endDate) {
        Long oneDayM = 24 * 60 * 60 * 1000L;//一天的毫秒数
        // Integer division drops any part day. Example: 10 July to 31 August at midnight is 52
        // days.
        return (endDate - startDate) / oneDayM;
    }

    private static List<DateRange> getDateRangeByTripArea(DynamicObject tripArea, boolean isLeapYear) {
        // The area row is read from the cache by its primary key, taking only the date-entry month
        // and day fields.
        DynamicObject tripAreaDy = BusinessDataServiceHelper.loadSingleFromCache("er_triparea",
                "dateentry.startmonth,dateentry.startday," +
                        "dateentry.endmonth,dateentry.endday,",
                new QFilter[]{
                        new QFilter("id", "=",
                                ErCommonUtils.getPk(tripArea))
                });
        DynamicObjectCollection dateEntry = tripAreaDy.getDynamicObjectCollection("dateentry");
        //地域区间
        List<DateRange> dateRangeList = new ArrayList<>();
        //闰年用2020年，平年用2021年
        String year = isLeapYear ? "2020" : "2021";
        // Each date-entry row becomes one range in the requested template year; a row that fails
        // to parse is logged and left out.
        for (int i = 0; i < dateEntry.size(); i++) {
            DynamicObject record = dateEntry.get(i);
            try {
                String startMonth = record.getString("startmonth");
                String startDay = record.getString("startday");
                String endMonth = record.getString("endmonth");
                String endDay = record.getString("endday");
                dateRangeList.add(new DateRange(year, startMonth, startDay, endMonth, endDay));
            } catch (ParseException exception) {
                StringWriter out = new StringWriter();
                exception.printStackTrace(new PrintWriter(out, true));
                String errMsg = out.toString();
                logger.error(errMsg);
            }
        }
        Comparator<DateRange> rangeCompar = new Comparator<DateRange>() {
            @Override
            public int compare(DateRange o1,
                               DateRange o2) {
                return o1.startDate.compareTo(o2.startDate);
            }
        };
        // Sorting by start date lets calHighSeasonDaysByOneYearRange stop at the first range that
        // starts after the span.
        dateRangeList.sort(rangeCompar);
        return dateRangeList;
    }

    private static boolean isLeapYear(int year) {
        // Gregorian rule: 2000 is a leap year, 1900 is not.
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

}
