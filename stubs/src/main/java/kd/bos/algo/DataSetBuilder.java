// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Collects rows, then builds a row set of them. */
public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /** A row: each value is held as its column's type (booleans, longs, decimals from texts and numbers). */
    public DataSetBuilder append(Object[] values) {
        Object[] v = values.clone();
        Field[] fs = meta.getFields();
        for (int i = 0; i < v.length && i < fs.length; i++) {
            if (v[i] == null || !(v[i] instanceof String || v[i] instanceof Number || v[i] instanceof Boolean)) {
                continue;
            }
            DataType t = fs[i].getDataType();
            if (t == DataType.BooleanType && !(v[i] instanceof Boolean)) {
                v[i] = standin.Values.toBool(v[i]);
            } else if (t == DataType.LongType && !(v[i] instanceof Long) && !"".equals(v[i])) {
                v[i] = standin.Values.toLong(v[i]);
            } else if (t == DataType.BigDecimalType && !(v[i] instanceof java.math.BigDecimal) && !"".equals(v[i])) {
                v[i] = standin.Values.toDecimal(v[i]);
            }
        }
        rows.add(v);
        return this;
    }

    public DataSetBuilder append(Row row) {
        rows.add(row.values().clone());
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, rows);
    }
}
