/*
 * Totals the queried expense rows of every table into a month-by-month trend and four summary
 * figures. The months from getMonths(context) are seeded with zero in a LinkedHashMap first, so
 * the axes keep that order and a month with no rows still shows 0. A row whose formatted date
 * falls outside those months still counts toward the totals and counts. Appliers and bills are
 * counted as distinct values through sets, and the per-applier average is derived from the total
 * at the end.
 */
package kd.fi.er.business.reportmb.datahandler.analysis.dept;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;
import kd.fi.er.business.reportmb.datahandler.AbstractTableDataHandler;

/**
 * 部门报销分析-按月汇总: the trend chart (xAxis the months, yAxis their amounts) and the summary
 * labels: appliercount (报销人数), billcount (单据数), totalamt (报销总额) and adv (人均报销额).
 */
public class SumAmountByMonthDataHandler extends AbstractTableDataHandler<JSONObject> {

    public SumAmountByMonthDataHandler(Map<TableDO, List<Object[]>> data) {
        super(data);
    }

    @Override
    public JSONObject doHandler(AbstractReportContext context) {
        Map<String, BigDecimal> monthAmounts = new LinkedHashMap<>();
        for (String month : getMonths(context)) {
            monthAmounts.put(month, BigDecimal.ZERO);
        }
        Set<String> appliers = new HashSet<>();
        Set<String> bills = new HashSet<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<TableDO, List<Object[]>> entry : data.entrySet()) {
            TableDO table = entry.getKey();
            for (Object[] row : entry.getValue()) {
                BigDecimal amount = getAmount(table, row, FieldDO.amountField);
                total = total.add(amount);
                String applier = getId(table, row, FieldDO.applierField);
                // A row without an applier id still adds to the total and the bill count but not
                // to the applier count, so it raises adv.
                if (applier != null) {
                    appliers.add(applier);
                }
                // The table name is part of the bill key, so one bill number in two tables counts
                // twice, while repeated rows of one bill in one table count once.
                bills.add(table.getTableName() + "|" + getValue(table, row, FieldDO.billnoField));
                String month = format(getValue(table, row, FieldDO.dateField), MONTH_PATTERN);
                if (month != null && monthAmounts.containsKey(month)) {
                    monthAmounts.put(month, monthAmounts.get(month).add(amount));
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("xAxis", new JSONArray(new ArrayList<>(monthAmounts.keySet())));
        result.put("yAxis", new JSONArray(new ArrayList<>(monthAmounts.values())));
        result.put("appliercount", appliers.size());
        result.put("billcount", bills.size());
        result.put("totalamt", total);
        // Example: a total of 1000.00 over 3 appliers gives 333.33 (HALF_UP to two places); with
        // no appliers adv is 0 instead of a division by zero.
        result.put("adv", appliers.isEmpty() ? BigDecimal.ZERO
                : total.divide(BigDecimal.valueOf(appliers.size()), 2, RoundingMode.HALF_UP));
        return result;
    }
}
