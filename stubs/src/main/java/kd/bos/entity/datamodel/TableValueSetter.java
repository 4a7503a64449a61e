// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values for a batch of new entry rows: per field, one value a row. */
public class TableValueSetter {
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            columns.put(f, new ArrayList<>());
        }
    }

    public void addField(String field, Object... values) {
        columns.computeIfAbsent(field, k -> new ArrayList<>()).addAll(List.of(values));
    }

    /** A row: one value for each field, in the order the fields were given. */
    public void addRow(Object... values) {
        int i = 0;
        for (List<Object> col : columns.values()) {
            col.add(i < values.length ? values[i] : null);
            i++;
        }
    }

    public int getCount() {
        int n = 0;
        for (List<Object> col : columns.values()) {
            n = Math.max(n, col.size());
        }
        return n;
    }

    /** The values of row `row`, by field. */
    public Map<String, Object> getRow(int row) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> e : columns.entrySet()) {
            if (row < e.getValue().size()) {
                r.put(e.getKey(), e.getValue().get(row));
            }
        }
        return r;
    }
}
