// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Values;

/** Rows grouped by some fields, with sums and minima; finish() makes the row set. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[] {"sum", field, alias});
        return this;
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        aggregates.add(new String[] {"min", field, alias});
        return this;
    }

    /** The value of \`valueField\` in the row where \`field\` is smallest (under the name valueField). */
    public GroupbyDataSet minP(String field, String valueField) {
        aggregates.add(new String[] {"minP", field, valueField, valueField});
        return this;
    }

    public DataSet finish() {
        RowMeta in = source.getRowMeta();
        Field[] fs = new Field[keys.length + aggregates.size()];
        for (int i = 0; i < keys.length; i++) {
            fs[i] = new Field(keys[i], null);
        }
        for (int i = 0; i < aggregates.size(); i++) {
            fs[keys.length + i] = new Field(aggregates.get(i)[2], null);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        Map<String, Object> minRows = new java.util.HashMap<>();
        for (Object[] r : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(r[in.getFieldIndex(k)]);
            }
            Object[] acc = groups.get(key);
            if (acc == null) {
                acc = new Object[fs.length];
                for (int i = 0; i < keys.length; i++) {
                    acc[i] = key.get(i);
                }
                groups.put(key, acc);
            }
            for (int i = 0; i < aggregates.size(); i++) {
                String[] a = aggregates.get(i);
                int at = keys.length + i;
                Object v = a[1] == null ? null : r[in.getFieldIndex(a[1])];
                if (a[0].equals("minP")) {
                    Object[] best = (Object[]) minRows.get(key + "#" + i);
                    if (v != null && (best == null || Values.order(v, best[0]) < 0)) {
                        minRows.put(key + "#" + i, new Object[] {v});
                        acc[at] = r[in.getFieldIndex(a[3])];
                    }
                    continue;
                }
                switch (a[0]) {
                    case "sum":
                        // whole numbers sum to a Long, others to a decimal
                        if (v instanceof Long || v instanceof Integer) {
                            acc[at] = acc[at] == null ? (Object) ((Number) v).longValue()
                                : acc[at] instanceof Long ? (Object) ((Long) acc[at] + ((Number) v).longValue())
                                : Values.toDecimal(acc[at]).add(Values.toDecimal(v));
                        } else {
                            acc[at] = v == null ? (acc[at] == null ? BigDecimal.ZERO : acc[at])
                                : (acc[at] == null ? Values.toDecimal(v) : Values.toDecimal(acc[at]).add(Values.toDecimal(v)));
                        }
                        break;
                    default:
                        if (v != null && (acc[at] == null || Values.order(v, acc[at]) < 0)) {
                            acc[at] = v;
                        }
                        break;
                }
            }
        }
        return new DataSet(new RowMeta(fs), new ArrayList<>(groups.values()));
    }
}
