/*
 * Copies each contract bill's fparta value, parsed as a long, into fpartanew of the
 * T_ER_CONTRACTBILL_S row with the same fid, skipping bills whose fparta is '0'. All pairs are
 * read into memory first, then applied with one prepared update in batches of BATCH_UPDATE_COUNT.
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

public class UpgradeContractPartanewImpl implements IUpgradeService {

    private static final int BATCH_UPDATE_COUNT = 5000;

    /**
     * 将t_er_contractbill表的fparta字段，mutilL类型的值转成t_er_contractbill_s表的fpartanew字段的值，longL型
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("start upgrade UpgradeContractPartanewImpl");
        // Each entry is {fpartanew, fid}, matching the order of the two placeholders in the
        // update.
        List<Object[]> updateList = new ArrayList<>(BATCH_UPDATE_COUNT);
        DB.query(DBRoute.of("er"),
            "SELECT fid , fparta from  T_ER_CONTRACTBILL   where fparta !='0' ",
            new ResultSetHandler() {

                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        Long billid = resultSet.getLong("fid");
                        String fparta = resultSet.getString("fparta");
                        // fparta must hold a decimal long; any other text makes parseLong throw
                        // NumberFormatException out of the handler before any update runs.
                        Long fpartanew = Long.parseLong(fparta);
                        updateList.add(new Object[] {fpartanew, billid});

                    }
                    return null;
                }
            });

        String updateSql = "update T_ER_CONTRACTBILL_S  set fpartanew = ?  where  fid  = ?";
        List<Object[]> updateListau = new ArrayList<>(1);
        for (int i = 0; i < updateList.size(); i++) {
            updateListau.add(updateList.get(i));
            if (updateListau.size() >= BATCH_UPDATE_COUNT) {
                DB.executeBatch(DBRoute.of("er"), updateSql, updateListau);
                result.setLog("update  UpgradeContractbillPartb" + BATCH_UPDATE_COUNT + " record...");
                updateListau.clear();
            }
        }
        // Flushes the last partial batch; for example 7,000 bills give one batch of 5,000 in the
        // loop and 2,000 here.
        if (!updateListau.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), updateSql, updateListau);
        }
        result.setLog("finish UpgradeContractPartanewImpl");
        return result;
    }
}
