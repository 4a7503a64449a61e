// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

/** A statement built in pieces, with its parameters. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(List.of(values));
        return this;
    }

    /** Appends "field in (?, ?, ...)" with the values as parameters. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" in (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(values[i]);
        }
        if (values.length == 0) {
            sql.append("null");
        }
        sql.append(')');
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
