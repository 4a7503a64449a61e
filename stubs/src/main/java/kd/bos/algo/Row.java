// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import standin.Values;

/** A row of a row set. */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field + " in " + java.util.Arrays.toString(meta.getFieldNames()));
        }
        return values[i];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : Values.toStr(v);
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (int) Values.toLong(v);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : Values.toDecimal(v);
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Values.toBool(v);
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(meta.getField(i).getName()).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
