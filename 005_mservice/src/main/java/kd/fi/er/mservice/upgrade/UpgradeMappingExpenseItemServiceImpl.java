/*
 * Copies each expense-item mapping row from t_er_rel_exp_ratetype into t_er_expenseitemrange as a
 * default range entry. Mapping fids that already have range rows are skipped, so a rerun adds
 * nothing twice for them. Query rows are buffered, and each full buffer and the final remainder go
 * through insertNewRecords. That method filters the buffer with getNewRecords, fills generated
 * entry ids, batch-inserts the rows and clears the shared buffer.
 */
package kd.fi.er.mservice.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeMappingExpenseItemServiceImpl implements IUpgradeService {

    /**
     * Flush threshold, which also caps the IN clause in getNewRecords at 2000 placeholders.
     */
    private static final int BATCH_SIZE = 2000;

    /**
     * Parameter order is fid, fentryid, fseq, fentryexpenseitem, fisdefault, matching the arrays
     * built from each query row.
     */
    private static final String insertExpRangeSql = "insert into t_er_expenseitemrange(fid, fentryid, fseq, fentryexpenseitem, fisdefault) values (?, ?, ?, ?, ?);";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("start upgrade UpgradeMappingExpenseItemServiceImpl");
        // 列表缓存
        List<Object[]> insertList = new ArrayList<>(1000);

        String selectSql = "select fid, fexpenseitemid from t_er_rel_exp_ratetype";
        DB.query(DBRoute.of("er"), selectSql, resultSet -> {
            // 将待插入数据写入到集合中
            while (resultSet.next()) {
                Long fid = resultSet.getLong("fid"); // 映射费用项目记录id
                Long fexpenseitemid = resultSet.getLong("fexpenseitemid"); // 映射费用项目
                // Each mapping becomes one entry with seq 1 and default flag '1'. The 0 in the
                // fentryid slot is a placeholder.
                insertList.add(new Object[]{fid,0,1,fexpenseitemid,'1'}); // fentryid 插入前再填充
                // An equality test works because the buffer is cleared after every flush. Example:
                // 4500 rows flush at 2000 and 2000, leaving 500 for the final flush.
                if (insertList.size() == BATCH_SIZE) {
                    insertNewRecords(result, insertList);
                }
            }
            // 将剩余的记录刷新进表里面
            if (insertList.size() > 0) {
                result.setLog(String.format("UpgradeMappingExpenseItemServiceImpl: %d items left need to process", insertList.size()));
                insertNewRecords(result, insertList);
            }
            return null;
        });
        result.setLog("finish UpgradeMappingExpenseItemServiceImpl");
        return result;
    }

    private void insertNewRecords(UpgradeResult result, List<Object[]> insertList) {
        List<Object[]> newRecords = getNewRecords(result, insertList);
        if (newRecords.isEmpty()) {
            // The buffer is cleared even when nothing is new, otherwise it would keep growing past
            // BATCH_SIZE and the equality check would never fire again.
            insertList.clear();
            return;
        }
        // One id per new record, assigned in list order.
        long[] ids = ORM.create().genLongIds("er_rel_expense_ratetype", newRecords.size());
        for (int i = 0; i < ids.length; i++) {
            newRecords.get(i)[1] = ids[i]; // 填充fentryid
        }
        result.setLog(String.format("insertNewRecords: %s", Arrays.toString(newRecords.toArray())));
        DB.executeBatch(DBRoute.of("er"), insertExpRangeSql, newRecords);
        insertList.clear();
    }

    private List<Object[]> getNewRecords(UpgradeResult result, List<Object[]> insertList) {
        Set<Long> ids = insertList.stream().map(e -> (Long) e[0]).collect(Collectors.toSet());
        // One placeholder per distinct fid, for example three ids give "?,?,?".
        String params = Stream.generate(() -> "?").limit(ids.size()).collect(Collectors.joining(","));
        String sql = String.format("select t.fid from t_er_expenseitemrange t where t.fid in (%s);", params);
        Set<Long> idsExist = new HashSet<>(params.length());
        DB.query(DBRoute.of("er"), sql, ids.toArray(), resultSet -> {
            // 构造已存在的集合
            while (resultSet.next()) {
                Long fid = resultSet.getLong("fid");
                if (fid != null) {
                    idsExist.add(fid);
                }
            }
            return null;
        });

        result.setLog(String.format(ResManager.loadKDString("映射费用项目记录 ids: %1$s, 数据库中已经存在的记录 idsExist ：%2$s",
                "UpgradeMappingExpenseItemServiceImpl_1", "fi-er-business"), ids, idsExist));
        // Keeps rows whose fid has no range yet. Example: buffer fids {1,2,3} with {2} existing
        // leaves the rows for 1 and 3.
        List<Object[]> newRecords = insertList.stream().filter(e -> !idsExist.contains(e[0])).collect(Collectors.toList());
        return newRecords;
    }

}
