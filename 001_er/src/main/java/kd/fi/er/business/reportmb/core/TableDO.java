package kd.fi.er.business.reportmb.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * 报表查询表: one bill entity read for a report, the kind of bill it stands for (the key the data
 * handlers group the rows by), its fields in column order and its filters. A row of the query is
 * an Object[] in the order of the fields.
 */
public class TableDO {

    private final String billType;

    private final String tableName;

    private final List<FieldDO> fields;

    /**
     * The list starts empty and stays mutable. Callers add their filters here.
     */
    private final List<QFilter> qFilters = new ArrayList<>();

    /**
     * @param billType  单据类型(报表分组)
     * @param tableName 单据实体标识, null when only the column layout is needed
     * @param fields    查询字段
     */
    public TableDO(String billType, String tableName, List<FieldDO> fields) {
        this.billType = billType;
        this.tableName = tableName;
        // The fields are copied into an unmodifiable list, so later changes to the caller's list
        // cannot shift the column order. A null list throws NullPointerException. TableDO defines
        // no equals or hashCode, so as a map key in the data handlers it is compared by identity.
        this.fields = Collections.unmodifiableList(new ArrayList<>(fields));
    }

    public String getBillType() {
        return billType;
    }

    public String getTableName() {
        return tableName;
    }

    public List<FieldDO> getFields() {
        return fields;
    }

    /**
     * The select list: "name as alias" of each field, in column order.
     */
    public String getSelectSQL() {
        // applierField followed by amountField gives "applier.id as
        // applier,expenseentryentity.currexpenseamount as amount". With no fields the result is an
        // empty string.
        return fields.stream().map(f -> f.getName() + " as " + f.getAlias()).collect(Collectors.joining(","));
    }

    /**
     * The filters of the query; callers add to this list.
     */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /**
     * @return the column index of the field with the alias, null when the table has none
     */
    public Integer getFieldIndex(String alias) {
        // The first match wins, and the loop is linear in the field count.
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getAlias().equals(alias)) {
                return i;
            }
        }
        return null;
    }
}
