// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.SqlParameter;
import kd.bos.exception.KDException;
import standin.Store;

/**
 * Runs SQL through JDBC on one database: an in-memory H2 database unless the system property
 * standin.db.url names another. A new connection first runs the tables the parts ship: every
 * classpath resource "schema.sql" (statements ending with ';').
 */
public class DB {
    private static Connection connection;

    static synchronized Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            String url = System.getProperty("standin.db.url", "jdbc:h2:mem:standin");
            connection = DriverManager.getConnection(url, System.getProperty("standin.db.user", "sa"),
                System.getProperty("standin.db.password", ""));
            createTables(connection);
        }
        return connection;
    }

    private static void createTables(Connection c) throws SQLException {
        try {
            for (java.net.URL schema : java.util.Collections.list(DB.class.getClassLoader().getResources("schema.sql"))) {
                String text;
                try (java.io.InputStream in = schema.openStream()) {
                    text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
                }
                for (String sql : text.split(";")) {
                    if (!sql.isBlank()) {
                        try (java.sql.Statement st = c.createStatement()) {
                            st.execute(sql);
                        } catch (SQLException e) {
                            throw new SQLException(schema + ": " + e.getMessage(), e);
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    /** A new host process (the runner): the in-memory database goes with its connection. */
    public static synchronized void reset() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /** The JDBC escapes of dates the host's dialect layer takes ({ts'…'}, {d'…'}) as H2 literals. */
    private static String dialect(String sql) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{\\s*(ts|d)\\s*'([^']*)'\\s*\\}").matcher(sql);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement((m.group(1).equals("ts") ? "TIMESTAMP '" : "DATE '")
                + m.group(2).trim().replaceAll("\\s+", " ") + "'"));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(dialect(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
                if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                    p = new java.sql.Timestamp(((java.util.Date) p).getTime());
                }
                ps.setObject(i + 1, p);
            }
        }
        return ps;
    }

    private static KDException fail(String sql, Exception e) {
        return new KDException(e, new kd.bos.exception.ErrorCode("sql", "SQL failed: " + sql + ": " + e.getMessage()));
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /**
     * Every route reaches the one connection in this stub, so route is ignored here and in
     * execute, update and executeBatch, unlike the host, which sends each statement to the
     * database its route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw fail(sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /** The rows of a query as a row set (field names in lower case). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] v = new Object[names.length];
                for (int i = 0; i < v.length; i++) {
                    Object o = rs.getObject(i + 1);
                    v[i] = o instanceof Double || o instanceof Float ? new BigDecimal(o.toString()) : o;
                }
                rows.add(v);
            }
            return new DataSet(new RowMeta(names), rows);
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
