/*
 * Adds the balance amount of each queried loan row to the dead, coming or notday bucket chosen by
 * the base class's getSlot, and to a grand total. The three buckets start at zero, so each result
 * key has a value even with no rows, and the total equals the sum of the three.
 */
package kd.fi.er.business.reportmb.datahandler.analysis.loan;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;

/**
 * 部门借款分析-按到期汇总: the unpaid loan amount not yet due (notdayAmt), due soon (comingAmt),
 * overdue (deadAmt) and in all (totalAmt).
 */
public class SumAmountByDeadDateHandler extends AbstractLoanDataHandler<Map<String, Object>> {

    public SumAmountByDeadDateHandler(Map<TableDO, List<Object[]>> data) {
        super(data);
    }

    @Override
    public Map<String, Object> doHandler(AbstractReportContext context) {
        Date[] deadlines = getDeadlines(context);
        Map<String, BigDecimal> slots = new HashMap<>(4);
        slots.put(DEAD, BigDecimal.ZERO);
        slots.put(COMING, BigDecimal.ZERO);
        slots.put(NOTDAY, BigDecimal.ZERO);
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<TableDO, List<Object[]>> entry : data.entrySet()) {
            TableDO table = entry.getKey();
            for (Object[] row : entry.getValue()) {
                BigDecimal amount = getAmount(table, row, FieldDO.entry_balanceAmtField);
                // Example: with 3 coming days, two rows of 100 and 50 due tomorrow merge into a
                // comingAmt of 150.
                slots.merge(getSlot(table, row, deadlines), amount, BigDecimal::add);
                total = total.add(amount);
            }
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("notdayAmt", slots.get(NOTDAY));
        result.put("comingAmt", slots.get(COMING));
        result.put("deadAmt", slots.get(DEAD));
        result.put("totalAmt", total);
        return result;
    }
}
