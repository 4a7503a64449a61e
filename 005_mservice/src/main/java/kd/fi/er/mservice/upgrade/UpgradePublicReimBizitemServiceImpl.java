/*
 * Adds the missing extension rows in T_ER_PUBREIMBILL_A for public reimbursement bills that have
 * none. Each new row gets 0 for numeric columns and a single space for character columns. Bill
 * fids are collected first, turned into insert parameter arrays, and inserted in batches of 5000.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradePublicReimBizitemServiceImpl implements IUpgradeService {

    private static final int MAX_SIZE = 5000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("开始对公报销单拆分表历史数据");
        Long start = System.currentTimeMillis();

        // The set drops any repeated fid, so each bill yields at most one insert.
        Set<Long> fidSet = new HashSet<>();
        List<Object[]> updateList = new LinkedList<>();

        DB.query(DBRoute.of("er"),
                "select fid from T_ER_PUBREIMBILL where fid not in (select fid from T_ER_PUBREIMBILL_A)", new ResultSetHandler() {
                    @Override
                    public Object handle(ResultSet resultSet) throws Exception {
                        while (resultSet.next()) {
                            Long billid = resultSet.getLong("fid");
                            fidSet.add(billid);
                        }
                        return null;
                    }
                }
        );
        if(!fidSet.isEmpty()){
            for(Long fid : fidSet){
                // Values follow the insert's column order: FID, FBIZITEM 0, three space-filled
                // type or level fields, then 0 for city area, reimburse level, treat count, escort
                // count and days.
                updateList.add(new Object[]{fid,0,' ',' ',' ',0,0,0,0,0});
            }
        }
        // No bill lacks an extension row, so the method returns without inserting.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata T_ER_PUBREIMBILL_A bills");
            return result;
        }

        List<Object[]> updateObjs = new ArrayList<>(1);
        String updateSql = "insert into T_ER_PUBREIMBILL_A (FID,FBIZITEM,FTREATTYPE,FMEETTYPE,FMEETLEVEL,FCITYAREA,FREIMBURSELEVEL,FTREATNUM,FESCORTNUM,FDAYSNUM) values (?,?,?,?,?,?,?,?,?,?);";

        // Example: 11000 bills insert as 5000 and 5000 inside the loop, and the last 1000 are
        // inserted afterwards.
        for (int j = 0; j < updateList.size(); j++) {
            updateObjs.add(updateList.get(j));
            // 5000条刷新一次
            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"), updateSql, updateObjs);
                // Only full batches are logged, always reporting MAX_SIZE. The final partial batch
                // has no log line.
                result.setLog("update T_ER_PUBREIMBILL_A" + MAX_SIZE + " record...");
                updateObjs.clear();
            }
        }
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), updateSql, updateObjs);
        }

        Long applyProjectEnd = System.currentTimeMillis();
        result.setLog("公报销单数据拆分表升级完毕,升级时长为:" + (applyProjectEnd - start));
        return result;
    }
}
