/*
 * Sorts every queried loan row into the dead, coming or notday list, using getDeadlines and
 * getSlot of the base class. Each row is copied into a map keyed by field alias. All three lists
 * are created up front, so an empty slot still appears as an empty list. Avatars are looked up
 * once per applier id and reused through a local cache.
 */
package kd.fi.er.business.reportmb.datahandler.analysis.loan;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 部门借款分析-分组列表: the unpaid loan rows under "dead", "coming" and "notday"; each row maps the
 * field aliases to its values (the repayment date as "yyyy-MM-dd") plus the applier's "avatar".
 */
public class Group2ListHandler extends AbstractLoanDataHandler<Map<String, List<Map<String, Object>>>> {

    public Group2ListHandler(Map<TableDO, List<Object[]>> data) {
        super(data);
    }

    @Override
    public Map<String, List<Map<String, Object>>> doHandler(AbstractReportContext context) {
        Date[] deadlines = getDeadlines(context);
        Map<String, List<Map<String, Object>>> result = new HashMap<>(4);
        result.put(DEAD, new ArrayList<>());
        result.put(COMING, new ArrayList<>());
        result.put(NOTDAY, new ArrayList<>());
        Map<String, String> avatars = new HashMap<>();
        for (Map.Entry<TableDO, List<Object[]>> entry : data.entrySet()) {
            TableDO table = entry.getKey();
            for (Object[] row : entry.getValue()) {
                Map<String, Object> item = new HashMap<>(16);
                for (FieldDO field : table.getFields()) {
                    Object value = getValue(table, row, field);
                    // Only Date values are turned into day text in the yyyy-MM-dd pattern; all
                    // other values pass through as queried.
                    item.put(field.getAlias(), value instanceof Date ? format(value, "yyyy-MM-dd") : value);
                }
                String applier = getId(table, row, FieldDO.applierField);
                if (applier != null) {
                    // The applier id must parse as a long, or Long.valueOf throws
                    // NumberFormatException.
                    item.put("avatar", avatars.computeIfAbsent(applier,
                            id -> ErCommonUtils.getUserImageFullPath(Long.valueOf(id))));
                }
                // getSlot returns only one of the three seeded keys, so get never gives null here.
                result.get(getSlot(table, row, deadlines)).add(item);
            }
        }
        return result;
    }
}
