// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.db;

import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.entity.tree.TreeNode;

public class DB {
    public static void execute(DBRoute dBRoute, String delete, Object[] values) {
    }
    public static DataSet queryDataSet(String text, DBRoute basedata, Object querySql) {
        return null;
    }
    public static void update(Object value, String updateSql) {
    }
    public static boolean execute(DBRoute rout, String sql) {
        return false;
    }
    public static void executeBatch(DBRoute dBRoute, String updateSql, List<Object[]> updateListau) {
    }
    public static long[] genLongIds(String text, int waitSize) {
        return null;
    }
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return null;
    }
}
