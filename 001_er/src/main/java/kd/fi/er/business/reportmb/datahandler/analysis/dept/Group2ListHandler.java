/*
 * Totals the queried amounts per group in four tabs: expense item, applier, cost department and
 * travel expense item. Every row adds its amount to each tab where it has a non-empty id. Because
 * fields of different bill types share one alias, the department and expense item tabs gather the
 * matching trip fields too.
 */
package kd.fi.er.business.reportmb.datahandler.analysis.dept;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;
import kd.fi.er.business.reportmb.datahandler.AbstractTableDataHandler;

/**
 * 部门报销分析-分组列表: the amount per expense item, applier, cost department and travel expense
 * item. Result: group tab (the field's alias) → base data id → {amount alias: amount}.
 */
public class Group2ListHandler extends AbstractTableDataHandler<Map<String, Map<String, Map<String, Object>>>> {

    /**
     * Only the alias of each field is used, so orgField also picks up trip_orgField and
     * trip_orgField_grid, whose alias is also "costdept".
     */
    private static final FieldDO[] GROUP_FIELDS = {FieldDO.expenseitemField, FieldDO.applierField, FieldDO.orgField,
            FieldDO.trip_tripexpenseitemField};

    public Group2ListHandler(Map<TableDO, List<Object[]>> data) {
        super(data);
    }

    @Override
    public Map<String, Map<String, Map<String, Object>>> doHandler(AbstractReportContext context) {
        // All amount fields share this alias, so trip detail amounts are read the same way as
        // expense amounts.
        String amountAlias = FieldDO.amountField.getAlias();
        Map<String, Map<String, Map<String, Object>>> result = new LinkedHashMap<>();
        // Pre-filling a LinkedHashMap makes all four tabs present, in this order, even when they
        // are empty.
        for (FieldDO groupField : GROUP_FIELDS) {
            result.put(groupField.getAlias(), new HashMap<>());
        }
        for (Map.Entry<TableDO, List<Object[]>> entry : data.entrySet()) {
            TableDO table = entry.getKey();
            for (Object[] row : entry.getValue()) {
                // A missing or null amount reads as zero, so the row still opens its groups, with
                // 0.
                BigDecimal amount = getAmount(table, row, FieldDO.amountField);
                for (FieldDO groupField : GROUP_FIELDS) {
                    // getId treats null and "0" as empty, so rows without that base data add
                    // nothing to the tab.
                    String key = getId(table, row, groupField);
                    if (key == null) {
                        continue;
                    }
                    Map<String, Object> group = result.get(groupField.getAlias())
                            .computeIfAbsent(key, k -> new HashMap<>(2));
                    // Amounts add up per id. For example, two rows with the same expense item, for
                    // 100 and 50, give {amount: 150}. One row can count in up to four tabs.
                    group.merge(amountAlias, amount, (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
                }
            }
        }
        return result;
    }
}
