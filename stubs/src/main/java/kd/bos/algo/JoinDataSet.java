// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import standin.Values;

/** Two row sets joined on fields: on(left, right) pairs, select the fields of each side, then finish(). */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** One list of the fields of both sides: each name from the left side when it has it, else from the right. */
    public JoinDataSet select(String[] fields) {
        List<String> l = new ArrayList<>();
        List<String> r = new ArrayList<>();
        for (String f : fields) {
            String name = f.trim().split("(?i)\\s+as\\s+")[0];
            (left.getRowMeta().getFieldIndex(name) >= 0 || right.getRowMeta().getFieldIndex(name) < 0 ? l : r).add(f);
        }
        return select(l.toArray(new String[0]), r.toArray(new String[0]));
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
        String[] rf = rightFields != null ? rightFields : rm.getFieldNames();
        Field[] fs = new Field[lf.length + rf.length];
        String[] le = new String[lf.length];
        String[] re = new String[rf.length];
        for (int i = 0; i < lf.length; i++) {
            String[] w = standin.Expressions.item(lf[i]);
            le[i] = w[0];
            fs[i] = new Field(w[1] != null ? w[1] : w[0], null);
        }
        for (int i = 0; i < rf.length; i++) {
            String[] w = standin.Expressions.item(rf[i]);
            re[i] = w[0];
            fs[lf.length + i] = new Field(w[1] != null ? w[1] : w[0], null);
        }
        List<Object[]> out = new ArrayList<>();
        List<Object[]> rightRows = right.rows();
        boolean[] rightUsed = new boolean[rightRows.size()];
        for (Object[] l : left.rows()) {
            boolean matched = false;
            for (int j = 0; j < rightRows.size(); j++) {
                Object[] r = rightRows.get(j);
                if (match(l, lm, r, rm)) {
                    matched = true;
                    rightUsed[j] = true;
                    out.add(combine(l, lm, le, r, rm, re));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                out.add(combine(l, lm, le, null, rm, re));
            }
        }
        if (type == JoinType.RIGHT) {
            for (int j = 0; j < rightRows.size(); j++) {
                if (!rightUsed[j]) {
                    out.add(combine(null, lm, le, rightRows.get(j), rm, re));
                }
            }
        }
        return new DataSet(new RowMeta(fs), out);
    }

    private boolean match(Object[] l, RowMeta lm, Object[] r, RowMeta rm) {
        for (String[] o : on) {
            Integer c = Values.order(l[lm.getFieldIndex(o[0])], r[rm.getFieldIndex(o[1])]);
            if (c == null || c != 0) {
                return false;
            }
        }
        return true;
    }

    /** A joined row: each side's selected fields or expressions (standin.Expressions) on its row (null without a row). */
    private static Object[] combine(Object[] l, RowMeta lm, String[] le, Object[] r, RowMeta rm, String[] re) {
        Object[] v = new Object[le.length + re.length];
        for (int i = 0; i < le.length; i++) {
            v[i] = l == null ? null : value(l, lm, le[i]);
        }
        for (int i = 0; i < re.length; i++) {
            v[le.length + i] = r == null ? null : value(r, rm, re[i]);
        }
        return v;
    }

    private static Object value(Object[] row, RowMeta meta, String expr) {
        int at = meta.getFieldIndex(expr.trim());
        if (at >= 0) {
            return row[at];
        }
        return standin.Expressions.eval(expr, new standin.Expressions.Row() {
            public boolean has(String name) {
                return meta.getFieldIndex(name) >= 0;
            }

            public List<Object> values(String name) {
                List<Object> out = new ArrayList<>();
                if (meta.getFieldIndex(name) >= 0) {
                    out.add(row[meta.getFieldIndex(name)]);
                }
                return out;
            }
        }, false);
    }
}
