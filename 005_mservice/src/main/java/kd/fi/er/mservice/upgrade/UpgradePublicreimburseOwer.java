/*
 * Creates the missing owner rows for public reimbursement bills. Bills with no row in
 * t_er_publicreimburseower are first counted, then read again. Each one gets a new row holding a
 * generated primary key, the bill id and the bill's applier id as base data id. The count sizes
 * the list and the block of generated ids, so it must be taken before the second query.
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

public class UpgradePublicreimburseOwer implements IUpgradeService {

    /**
     * A static one-element holder lets the anonymous handler store the count that the list sizing
     * and the second handler read.
     */
    private static final int[] countnum = new int[1];

    private static final int BATCH_UPDATE_COUNT = 1000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("start upgrade UpgradePublicreimburseOwer");
        // 查询缺少归属记录的对公报销单数量
        String countSql = "select count(t.fid) as countnum from t_er_pubreimbill t left join t_er_publicreimburseower o on t.fid = o.fid where o.fid is null";
        DB.query(DBRoute.of("er"), countSql, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet rs) throws Exception {
                // The count query returns a single row, whose value is stored here.
                while (rs.next()) {
                    countnum[0] = rs.getInt("countnum");
                }
                return null;
            }
        });

        List<Object[]> updateList = new ArrayList<>(countnum[0]);

        // The selected owner fid is null in every returned row and is not read.
        DB.query(DBRoute.of("er"),
                "select  t.fid ,t.fapplierid,o.fid  from t_er_pubreimbill t left join t_er_publicreimburseower o on t.fid = o.fid where o.fid is null",
                new ResultSetHandler<Object>() {
                    @Override
                    public Object handle(ResultSet rs) throws Exception {
                        int i = 0;
                        // 生成批量pkid值
                        long[] ids = DB.genLongIds("t_er_pubreimbill", countnum[0]);
                        while (rs.next()) {
                            Long billid = rs.getLong("fid");
                            Long fbasedataid = rs.getLong("fapplierid");
                            updateList.add(new Object[]{ids[i], billid, fbasedataid});
                            i++;
                        }
                        return null;
                    }
                });

        // 插入SQL语句
        String updateSql = "insert into t_er_publicreimburseower (fpkid,fid,fbasedataid) values (?,?,?)";
        // 分批插入
        List<Object[]> batch = new ArrayList<>(1);
        // Inserts go out in batches of BATCH_UPDATE_COUNT; a log line is written only for full
        // batches, and the last partial batch is sent after the loop without one.
        for (int j = 0; j < updateList.size(); j++) {
            batch.add(updateList.get(j));
            if (batch.size() >= BATCH_UPDATE_COUNT) {
                DB.executeBatch(DBRoute.of("er"), updateSql, batch);
                result.setLog("update " + BATCH_UPDATE_COUNT + " record...");
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), updateSql, batch);
        }

        result.setLog("finish UpgradePublicreimburseOwer");
        return result;
    }
}
