// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.orm.query.QFilter;
import standin.Values;

/**
 * An in-memory row set: rows of values under named fields. Reading it (iterator, hasNext/next)
 * goes through the rows once; the operations make new row sets.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** The rows (for the stand-in's own use). */
    public List<Object[]> rows() {
        return rows;
    }

    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void close() {
        cursor = rows.size();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    private Row row(Object[] values) {
        return new Row(meta, values);
    }

    /** The value of an expression on a row (standin.Expressions: fields, constants, +/-, CASE WHEN, DATEDIF, DATEADD). */
    private Object eval(Object[] values, String expr) {
        return standin.Expressions.eval(expr, new standin.Expressions.Row() {
            public boolean has(String name) {
                return meta.getFieldIndex(name) >= 0;
            }

            public List<Object> values(String name) {
                int i = meta.getFieldIndex(name);
                List<Object> l = new ArrayList<>();
                if (i >= 0) {
                    l.add(values[i]);
                }
                return l;
            }
        }, true);
    }

    /** The rows meeting a condition (comparisons joined by and/or, as in QFilter.of). */
    public DataSet filter(String condition) {
        QFilter f = QFilter.of(condition);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (f.test(p -> {
                List<Object> l = new ArrayList<>();
                l.add(meta.getFieldIndex(p) >= 0 ? r[meta.getFieldIndex(p)] : null);
                return l;
            })) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet where(String condition) {
        return filter(condition);
    }

    /** The given fields (`expr [as alias]`) of every row. */
    public DataSet select(String... fields) {
        List<String> exprs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String f : fields) {
            for (String part : standin.Expressions.split(f, ',')) {
                if (part.trim().isEmpty()) {
                    continue;
                }
                String[] w = standin.Expressions.item(part);
                exprs.add(w[0]);
                String n = w[1] != null ? w[1].trim() : w[0].trim();
                names.add(n.contains(".") && meta.getFieldIndex(n) < 0 ? n.substring(n.lastIndexOf('.') + 1) : n);
            }
        }
        Field[] fs = new Field[names.size()];
        for (int i = 0; i < fs.length; i++) {
            int at = meta.getFieldIndex(exprs.get(i).trim());
            fs[i] = new Field(names.get(i), at >= 0 ? meta.getField(at).getDataType() : null);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] v = new Object[fs.length];
            for (int i = 0; i < fs.length; i++) {
                v[i] = eval(r, exprs.get(i));
            }
            out.add(v);
        }
        return new DataSet(new RowMeta(fs), out);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        Field[] fs = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + aliases.length);
        for (int i = 0; i < aliases.length; i++) {
            fs[meta.getFieldCount() + i] = new Field(aliases[i], null);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] v = Arrays.copyOf(r, fs.length);
            for (int i = 0; i < aliases.length; i++) {
                v[r.length + i] = eval(r, exprs[i]);
            }
            out.add(v);
        }
        return new DataSet(new RowMeta(fs), out);
    }

    public DataSet addNullField(String... fields) {
        String[] exprs = new String[fields.length];
        Arrays.fill(exprs, "null");
        return addFields(exprs, fields);
    }

    /** Sorted by "field [asc|desc]" items. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] w = f.trim().split("\\s+");
            int i = meta.getFieldIndex(w[0]);
            Comparator<Object[]> c = (a, b) -> {
                Integer o = Values.order(a[i], b[i]);
                return o == null ? 0 : o;
            };
            if (w.length > 1 && w[1].equalsIgnoreCase("desc")) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        if (cmp != null) {
            out.sort(cmp);
        }
        return new DataSet(meta, out);
    }

    /** The rows of this set, then those of the others (taken by field name). */
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            for (Object[] r : o.rows) {
                Object[] v = new Object[meta.getFieldCount()];
                for (int i = 0; i < v.length; i++) {
                    int at = o.meta.getFieldIndex(meta.getField(i).getName());
                    v[i] = at >= 0 ? r[at] : null;
                }
                out.add(v);
            }
        }
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] r : rows) {
            sb.append("\n").append(row(r));
        }
        return sb.toString();
    }
}
