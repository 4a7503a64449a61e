package kd.fi.er.business.reportmb.datahandler;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.context.DeptReimAnalysisContext;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;

/**
 * A handler of the rows the report's tables returned: values are read from a row by the alias of
 * their field, so one handler reads every bill type.
 */
public abstract class AbstractTableDataHandler<T> implements IMBReportDataHandler<T> {

    /** 月份格式 */
    protected static final String MONTH_PATTERN = "yyyy-MM";

    /**
     * The map is kept as passed, not copied. Each row is an Object[] in its table's field order.
     */
    protected final Map<TableDO, List<Object[]>> data;

    protected AbstractTableDataHandler(Map<TableDO, List<Object[]>> data) {
        this.data = data;
    }

    /**
     * @return the row's value of the field, null when the table has no such field
     */
    protected static Object getValue(TableDO table, Object[] row, FieldDO field) {
        Integer index = table.getFieldIndex(field.getAlias());
        // The row must be at least as long as the table's field list, because the index is used
        // directly.
        return index == null ? null : row[index];
    }

    /**
     * A missing field or a null value counts as zero. Other non-BigDecimal values are parsed from
     * toString, and non-numeric text throws NumberFormatException.
     */
    protected static BigDecimal getAmount(TableDO table, Object[] row, FieldDO field) {
        Object value = getValue(table, row, field);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /**
     * @return the base data id of the field, null when empty
     */
    protected static String getId(TableDO table, Object[] row, FieldDO field) {
        Object value = getValue(table, row, field);
        // An id of 0 means base data that was not filled, so it is treated like null.
        if (value == null || "0".equals(value.toString())) {
            return null;
        }
        return value.toString();
    }

    protected static String format(Object date, String pattern) {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        // Anything that is not a Date, including null, gives null. The default time zone applies.
        return date instanceof Date ? new SimpleDateFormat(pattern).format((Date) date) : null;
    }

    /**
     * The months the board shows: the month range up to the chosen month ("bizdate" of the page);
     * without a chosen month, the months the rows fall in.
     */
    protected List<String> getMonths(AbstractReportContext context) {
        // Without a view, bizdate stays null and the row months are used.
        Object bizdate = context.getView() == null ? null : context.getView().getModel().getValue("bizdate");
        Integer monthrange = context instanceof DeptReimAnalysisContext
                ? ((DeptReimAnalysisContext) context).getMonthrange() : null;
        List<String> months = new ArrayList<>();
        // Only DeptReimAnalysisContext supplies a range. Other contexts always get the row months.
        if (bizdate instanceof Date && monthrange != null && monthrange > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) bizdate);
            // The calendar steps back monthrange - 1 months. With a range of 3 and a chosen month
            // of June, the list is April, May, June. From January the steps cross into the
            // previous year.
            cal.add(Calendar.MONTH, 1 - monthrange);
            for (int i = 0; i < monthrange; i++) {
                months.add(format(cal.getTime(), MONTH_PATTERN));
                cal.add(Calendar.MONTH, 1);
            }
            return months;
        }
        // The "yyyy-MM" strings sort chronologically as text, and repeated months collapse. Rows
        // without a Date under bizdate are skipped.
        TreeSet<String> found = new TreeSet<>();
        data.forEach((table, rows) -> rows.forEach(row -> {
            String month = format(getValue(table, row, FieldDO.dateField), MONTH_PATTERN);
            if (month != null) {
                found.add(month);
            }
        }));
        months.addAll(found);
        return months;
    }
}
