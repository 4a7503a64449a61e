/*
 * Splits the queried expense amounts of each month into in process, done and total, and returns
 * one map per month. The status lists come from the comma-separated page values inprocessval and
 * doneval, and are empty when there is no view or no value. Each month from getMonths(context) is
 * seeded with three zero sums, indexed 0 in process, 1 done and 2 total, in the order getMonths
 * gives. Rows dated outside those months are skipped entirely.
 */
package kd.fi.er.business.reportmb.datahandler.analysis.dept;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;
import kd.fi.er.business.reportmb.datahandler.AbstractTableDataHandler;

/**
 * 部门报销分析-按月按状态汇总: per month (bizdate) the amount in process (inprocessval), done
 * (doneval) and in all (totalamt). The statuses of each group are the page's "inprocessval" and
 * "doneval"; an audited bill (E) is in process while it still has an amount to pay, else done.
 */
public class SumAmountByStatusAndMonthDataHandler extends AbstractTableDataHandler<List<Map<String, Object>>> {

    /**
     * Counts as in process while the encashed amount is above zero, and as done otherwise.
     */
    private static final String AUDITED = "E";

    public SumAmountByStatusAndMonthDataHandler(Map<TableDO, List<Object[]>> data) {
        super(data);
    }

    @Override
    public List<Map<String, Object>> doHandler(AbstractReportContext context) {
        IDataModel model = context.getView() == null ? null : context.getView().getModel();
        List<String> inprocessStatus = getStatus(model, "inprocessval");
        List<String> doneStatus = getStatus(model, "doneval");

        Map<String, BigDecimal[]> monthAmounts = new LinkedHashMap<>();
        for (String month : getMonths(context)) {
            monthAmounts.put(month, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        }
        for (Map.Entry<TableDO, List<Object[]>> entry : data.entrySet()) {
            TableDO table = entry.getKey();
            for (Object[] row : entry.getValue()) {
                String month = format(getValue(table, row, FieldDO.dateField), MONTH_PATTERN);
                BigDecimal[] amounts = monthAmounts.get(month);
                if (amounts == null) {
                    continue;
                }
                BigDecimal amount = getAmount(table, row, FieldDO.amountField);
                Object status = getValue(table, row, FieldDO.billStatusField);
                // Only an amount strictly above zero means something is left to pay; zero or a
                // negative amount counts as nothing to pay.
                boolean toPay = getAmount(table, row, FieldDO.encashedAmtField).compareTo(BigDecimal.ZERO) > 0;
                // The in-process test runs first, so a status listed in both page values lands in
                // process. A status in neither list, other than E, adds only to the total, so
                // inprocessval plus doneval can be less than totalamt.
                if (inprocessStatus.contains(status) || (AUDITED.equals(status) && toPay)) {
                    amounts[0] = amounts[0].add(amount);
                } else if (doneStatus.contains(status) || AUDITED.equals(status)) {
                    amounts[1] = amounts[1].add(amount);
                }
                // The total takes every row of a shown month, whatever its status.
                amounts[2] = amounts[2].add(amount);
            }
        }
        List<Map<String, Object>> result = new ArrayList<>(monthAmounts.size());
        monthAmounts.forEach((month, amounts) -> {
            Map<String, Object> row = new HashMap<>(8);
            row.put("bizdate", month);
            row.put("inprocessval", amounts[0]);
            row.put("doneval", amounts[1]);
            row.put("totalamt", amounts[2]);
            result.add(row);
        });
        return result;
    }

    private static List<String> getStatus(IDataModel model, String field) {
        Object value = model == null ? null : model.getValue(field);
        // Example: "A,B" gives [A, B], a fixed-size list that callers only read; contains matches
        // a row status only when it equals one of these strings.
        return value == null ? new ArrayList<>() : Arrays.asList(value.toString().split(","));
    }
}
