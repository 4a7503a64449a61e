/*
 * Regroups the queried rows by the month of their bizdate and then by the bill type of their
 * table, giving each month the raw rows of each bill type. Each Object[] row becomes a list in the
 * same column order, with every Date value turned into a string. A row is dropped when its table
 * has no bizdate field or its value is not a Date.
 */
package kd.fi.er.business.reportmb.datahandler.analysis.dept;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;
import kd.fi.er.business.reportmb.datahandler.AbstractTableDataHandler;

/**
 * 部门报销分析-按月明细: month → bill type of the table → its rows, each row in the column order of
 * the table (dates as "yyyy-MM-dd HH:mm:ss").
 */
public class Group2ListByMonthHandler extends AbstractTableDataHandler<Map<String, Map<String, List<List<Object>>>>> {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public Group2ListByMonthHandler(Map<TableDO, List<Object[]>> data) {
        super(data);
    }

    @Override
    public Map<String, Map<String, List<List<Object>>>> doHandler(AbstractReportContext context) {
        Map<String, Map<String, List<List<Object>>>> result = new HashMap<>();
        for (Map.Entry<TableDO, List<Object[]>> entry : data.entrySet()) {
            TableDO table = entry.getKey();
            for (Object[] row : entry.getValue()) {
                // format returns null for anything that is not a Date, so a row whose table lacks
                // bizdate, or whose bizdate is null, is skipped.
                String month = format(getValue(table, row, FieldDO.dateField), MONTH_PATTERN);
                if (month == null) {
                    continue;
                }
                // Copying into an ArrayList keeps replaceAll from writing through Arrays.asList
                // into the original array that the data map shares.
                List<Object> values = new ArrayList<>(Arrays.asList(row));
                // Every Date column is formatted to the second, not only bizdate; other values are
                // kept as they are.
                values.replaceAll(v -> v instanceof Date ? format(v, DATE_PATTERN) : v);
                // Tables with the same bill type add to one list, in the order the data map yields
                // them.
                result.computeIfAbsent(month, m -> new HashMap<>())
                        .computeIfAbsent(table.getBillType(), b -> new ArrayList<>())
                        .add(values);
            }
        }
        // Months without rows are absent, and the months, as HashMap keys, come in no set order.
        return result;
    }
}
