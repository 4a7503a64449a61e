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

    public DataSetBuilder append(Object[] values) {
        rows.add(values.clone());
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
