/*
 * Fills t_er_dailyreimburseower with one row for each daily reimbursement bill that has no row
 * there yet, and uses the bill's applier id as the base data id. A count query first stores the
 * number of such bills in the shared countnum slot. The listing query then reserves that many ids
 * in one call and builds one insert row per bill. Those rows are inserted in batches of
 * BATCH_UPDATE_COUNT.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 日常报销单单据费用所有者升级任务
 */
public class UpgradeDailyreimburseOwer implements IUpgradeService {

    /**
     * Single-slot array so the anonymous handler can write the count; being static, the value is
     * shared by all instances and is read later to size both the list and the id block.
     */
    private static final int[] countnum = new int[1];
    private static final int BATCH_UPDATE_COUNT = 1000;
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        result.setLog("start upgrade UpgradeDailyreimburseOwer");

        // 统计旧数据数据
        String countSql = "select count(t.fid) as countnum from t_er_dailyreimbursebill t left join t_er_dailyreimburseower o on t.fid = o.fid where o.fid is null";
        // The left join with the null check keeps only bills without an owner row; count returns
        // one row, so the loop stores that single value.
        DB.query(DBRoute.of("er"), countSql,new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    countnum[0] = rs.getInt("countnum");
                }
                return null;
            }
        });

        // 查出所有以前的单据ID和申请人ID
        List<Object[]> updateList = new ArrayList<>(countnum[0]);
        DB.query(DBRoute.of("er"),"select t.fid,t.fapplierid,o.fid from t_er_dailyreimbursebill t left join t_er_dailyreimburseower o " +
                        "on t.fid = o.fid where o.fid is null", new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet rs) throws Exception {
                int i = 0;
                // Reserves countnum[0] ids before reading, so the i-th bill listed gets ids[i];
                // the listing uses the same filter as the count.
                long ids[] = DB.genLongIds("t_er_dailyreimbursebill",countnum[0]);
                while (rs.next()) {
                    Long billid = rs.getLong(("fid"));
                    Long fbasedataid = rs.getLong("fapplierid");
                    // Element order matches the insert placeholders: fpkid, fid, fbasedataid.
                    updateList.add(new Object[]{ids[i],billid,fbasedataid});
                    i++;
                }
                return null;
            }
        });

        // 批量新增
        String updateSql = "insert into t_er_dailyreimburseower (fpkid,fid,fbasedataid) values (?,?,?)";
        List<Object[]> updateListau = new ArrayList<Object[]>(1);
        for (int i = 0; i < updateList.size(); i++) {
            updateListau.add(updateList.get(i));
            // With 2500 rows, batches go out at 1000 and 2000, and the last 500 are sent by the
            // check after the loop.
            if (updateListau.size() >= BATCH_UPDATE_COUNT) {
                DB.executeBatch(DBRoute.of("er"), updateSql, updateListau);
                result.setLog("update 1000 record...");
                updateListau.clear();
            }
        }
        // Sends the remainder; when there are no bills at all, nothing is executed.
        if (!updateListau.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), updateSql, updateListau);
        }
        result.setLog("finish UpgradeDailyreimburseOwer");
        return result;
    }
}
