package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Base of the balance reports (loan/repayment and reimbursement/payment): one row per company
 * and applier, optionally split by day, month or quarter, with the balance at the start, the
 * movements of the period and the balance at the end.
 * <p>
 * Filter keys of the report's filter panel: begindate, enddate, company, applier and the
 * grouping boxes withdaycheck, withmonthcheck, withseasoncheck.
 */
public abstract class AbstractBalanceRptServiceHelper {

    protected static final String BEGIN_DATE = "begindate";
    protected static final String END_DATE = "enddate";
    protected static final String COMPANY = "company";
    protected static final String APPLIER = "applier";
    protected static final String WITH_DAY = "withdaycheck";
    protected static final String WITH_MONTH = "withmonthcheck";
    protected static final String WITH_SEASON = "withseasoncheck";

    /** Bills that count: audited, waiting for payment, paid or settled. */
    protected static final String[] EFFECTIVE_STATUS = {"E", "F", "G", "I"};

    /**
     * One movement column of the report: the bills of an entity whose amount field moves the
     * balance on the date of the date field, upwards (sign 1) or downwards (sign -1).
     */
    protected static class Movement {
        final String entity;
        final String dateField;
        final String amountField;
        final int sign;
        final QFilter extraFilter;

        protected Movement(String entity, String dateField, String amountField, int sign, QFilter extraFilter) {
            this.entity = entity;
            this.dateField = dateField;
            this.amountField = amountField;
            this.sign = sign;
            this.extraFilter = extraFilter;
        }
    }

    /**
     * Fills the dates the report needs when the user left them empty: the first day of the
     * current month and today.
     */
    public FilterInfo initFilterMap(FilterInfo filterInfo) {
        // Only a missing or non-Date value is replaced; a date the user chose is kept.
        if (!(filterInfo.getValue(BEGIN_DATE) instanceof Date)) {
            Calendar cal = truncate(new Date());
            cal.set(Calendar.DAY_OF_MONTH, 1);
            filterInfo.addFilterItem(BEGIN_DATE, cal.getTime());
        }
        if (!(filterInfo.getValue(END_DATE) instanceof Date)) {
            filterInfo.addFilterItem(END_DATE, truncate(new Date()).getTime());
        }
        return filterInfo;
    }

    /** Column names: begin balance, the movements in the order of {@link #getMovements()}, end balance. */
    protected abstract String[] getAmountColumns();

    protected abstract Movement[] getMovements();

    /** The report rows. */
    public DataSet getAmountSet(FilterInfo filterInfo) {
        Date begin = getBeginDate(filterInfo);
        Date endExclusive = getEndDateExclusive(filterInfo);
        Movement[] movements = getMovements();
        String periodPattern = getPeriodPattern(filterInfo);

        // company|applier -> balance before the begin date
        Map<String, BigDecimal> beginBalance = new TreeMap<>();
        // company|applier -> period -> movement amounts
        Map<String, Map<String, BigDecimal[]>> periodAmounts = new TreeMap<>();
        // One query per movement; i is also that movement's slot in the amount arrays.
        for (int i = 0; i < movements.length; i++) {
            Movement movement = movements[i];
            List<QFilter> filters = getCommonFilters(filterInfo);
            // No lower bound: rows before the begin date build the opening balance, the rest fall
            // into their period.
            filters.add(new QFilter(movement.dateField, "<", endExclusive));
            if (movement.extraFilter != null) {
                filters.add(movement.extraFilter);
            }
            String select = "company.id as companyid,applier.id as applierid," + movement.dateField
                    + " as movedate," + movement.amountField + " as moveamount";
            for (DynamicObject row : QueryServiceHelper.query(movement.entity, select, filters.toArray(new QFilter[0]))) {
                BigDecimal amount = row.getBigDecimal("moveamount");
                Date date = row.getDate("movedate");
                // Rows without an amount or a date are skipped.
                if (amount == null || date == null) {
                    continue;
                }
                // The key is "companyid|applierid", e.g. "100|200"; the TreeMap orders it as text,
                // so "100|5" comes before "20|5".
                String key = row.getLong("companyid") + "|" + row.getLong("applierid");
                if (date.before(begin)) {
                    // Before the begin date the sign is applied at once: a loan of 500 (sign 1)
                    // and a repayment of 200 (sign -1) give an opening balance of 300.
                    beginBalance.merge(key, movement.sign > 0 ? amount : amount.negate(), BigDecimal::add);
                } else {
                    // Without a grouping box every in-range movement shares the period "".
                    String period = periodPattern == null ? "" : formatPeriod(date, periodPattern);
                    BigDecimal[] amounts = periodAmounts.computeIfAbsent(key, k -> new TreeMap<>())
                            .computeIfAbsent(period, p -> newZeroAmounts(movements.length));
                    // In-range amounts stay unsigned per column; the sign is applied only when the
                    // end balance is computed.
                    amounts[i] = amounts[i].add(amount);
                }
            }
        }

        String[] amountColumns = getAmountColumns();
        // Company, applier, period, then the amount columns; getAmountColumns must return
        // movements.length + 2 names, since the opening balance is at index 3 and the end balance
        // last.
        Field[] fields = new Field[3 + amountColumns.length];
        fields[0] = new Field(COMPANY, DataType.LongType);
        fields[1] = new Field(APPLIER, DataType.LongType);
        fields[2] = new Field("period", DataType.StringType);
        for (int i = 0; i < amountColumns.length; i++) {
            fields[3 + i] = new Field(amountColumns[i], DataType.BigDecimalType);
        }
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(new RowMeta(fields));

        // Every key with an opening balance or a movement in the range.
        List<String> keys = new ArrayList<>(beginBalance.keySet());
        for (String key : periodAmounts.keySet()) {
            if (!beginBalance.containsKey(key)) {
                keys.add(key);
            }
        }
        keys.sort(null);
        for (String key : keys) {
            String[] ids = key.split("\\|");
            BigDecimal balance = beginBalance.getOrDefault(key, BigDecimal.ZERO);
            Map<String, BigDecimal[]> periods = periodAmounts.get(key);
            // A key with no movement in the range and a zero opening balance gets no row.
            if (periods == null) {
                // no movement in the range: the balance carried over is still shown
                if (balance.signum() == 0) {
                    continue;
                }
                periods = new TreeMap<>();
                periods.put("", newZeroAmounts(movements.length));
            }
            // Periods run in text order, chronological for the day, month and quarter labels. The
            // balance carries on: with an opening 300 and a period of loan 100, repayment 50, the
            // end is 350 and the next period opens at 350.
            for (Map.Entry<String, BigDecimal[]> period : periods.entrySet()) {
                Object[] values = new Object[fields.length];
                values[0] = toLong(ids[0]);
                values[1] = toLong(ids[1]);
                values[2] = period.getKey();
                values[3] = balance;
                BigDecimal end = balance;
                for (int i = 0; i < movements.length; i++) {
                    BigDecimal amount = period.getValue()[i];
                    values[4 + i] = amount;
                    end = movements[i].sign > 0 ? end.add(amount) : end.subtract(amount);
                }
                values[values.length - 1] = end;
                builder.append(values);
                balance = end;
            }
        }
        return builder.build();
    }

    /** Filters of the report that every source bill shares: bill status, company and applier. */
    protected List<QFilter> getCommonFilters(FilterInfo filterInfo) {
        List<QFilter> filters = new ArrayList<>();
        // Only bills in an effective status move a balance.
        filters.add(new QFilter("billstatus", "in", EFFECTIVE_STATUS));
        Long companyId = ErCommonUtils.getPk(filterInfo.getValue(COMPANY));
        // A null or 0 id means no company condition.
        if (companyId != null && companyId != 0L) {
            filters.add(new QFilter(COMPANY, "=", companyId));
        }
        Long applierId = ErCommonUtils.getPk(filterInfo.getValue(APPLIER));
        if (applierId != null && applierId != 0L) {
            filters.add(new QFilter(APPLIER, "=", applierId));
        }
        return filters;
    }

    /** The common filters and dateField &lt; the begin date. */
    protected QFilter getBeforeBeginFilter(FilterInfo filterInfo, String dateField) {
        List<QFilter> filters = getCommonFilters(filterInfo);
        filters.add(new QFilter(dateField, "<", getBeginDate(filterInfo)));
        return and(filters);
    }

    /** The common filters and dateField within the report's dates. */
    protected QFilter getInRangeFilter(FilterInfo filterInfo, String dateField) {
        List<QFilter> filters = getCommonFilters(filterInfo);
        filters.add(new QFilter(dateField, ">=", getBeginDate(filterInfo)));
        filters.add(new QFilter(dateField, "<", getEndDateExclusive(filterInfo)));
        return and(filters);
    }

    /** The common filters and dateField up to the end date. */
    protected QFilter getUntilEndFilter(FilterInfo filterInfo, String dateField) {
        List<QFilter> filters = getCommonFilters(filterInfo);
        filters.add(new QFilter(dateField, "<", getEndDateExclusive(filterInfo)));
        return and(filters);
    }

    /**
     * Needs at least one filter, as get(0) throws on an empty list; getCommonFilters always
     * supplies the status filter.
     */
    protected static QFilter and(List<QFilter> filters) {
        QFilter result = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            result = result.and(filters.get(i));
        }
        return result;
    }

    protected Date getBeginDate(FilterInfo filterInfo) {
        // Expects a Date here, which initFilterMap ensures; the time of day is dropped.
        return truncate((Date) filterInfo.getValue(BEGIN_DATE)).getTime();
    }

    /** The day after the end date, so that the whole end day is in the range. */
    protected Date getEndDateExclusive(FilterInfo filterInfo) {
        // Any time on the end day gives midnight of the next day, used with "<".
        Calendar cal = truncate((Date) filterInfo.getValue(END_DATE));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    private static String getPeriodPattern(FilterInfo filterInfo) {
        // When several boxes are ticked, day wins over month and month over quarter.
        if (Boolean.TRUE.equals(filterInfo.getValue(WITH_DAY))) {
            return "yyyy-MM-dd";
        }
        if (Boolean.TRUE.equals(filterInfo.getValue(WITH_MONTH))) {
            return "yyyy-MM";
        }
        if (Boolean.TRUE.equals(filterInfo.getValue(WITH_SEASON))) {
            return "Q";
        }
        return null;
    }

    private static String formatPeriod(Date date, String pattern) {
        if ("Q".equals(pattern)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar.MONTH counts from 0: August is 7, and 7 / 3 + 1 gives quarter 3, shown as
            // year + "-Q3".
            return cal.get(Calendar.YEAR) + "-Q" + (cal.get(Calendar.MONTH) / 3 + 1);
        }
        // A new SimpleDateFormat per call, because the class is not thread-safe.
        return new SimpleDateFormat(pattern).format(date);
    }

    private static BigDecimal[] newZeroAmounts(int size) {
        BigDecimal[] amounts = new BigDecimal[size];
        Arrays.fill(amounts, BigDecimal.ZERO);
        return amounts;
    }

    private static Long toLong(String id) {
        return Long.valueOf(id);
    }

    private static Calendar truncate(Date date) {
        // Uses the default time zone, as do the day boundaries derived from it.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
