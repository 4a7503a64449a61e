/*
 * Fills the original-currency unpaid contract amount on public reimbursement contract entries
 * where it is zero or null while the unpaid amount is non-zero. All qualifying rows are read into
 * memory first. Each value is computed with AmountUtils.getOriAmount from the unpaid amount, entry
 * rate and quote type, passing 4 as its third argument. The updates are then written back in
 * batches keyed by fentryid.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.utils.AmountUtils;

public class UpgradePubOriContNotPayAmountServiceImpl implements IUpgradeService {

    /**
     * Batch size for the update writes.
     */
    private static final int MAX_SIZE = 5000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("开始对公报销单历史数据关联合同分录未付金额原币历史数据升级");
        Long start = System.currentTimeMillis();

        List<Object[]> updateList = new ArrayList<>();

        // The filter only picks rows still lacking the original amount, so a rerun leaves
        // already-filled rows alone.
        DB.query(DBRoute.of("er"),
                "select t.fentryid,t.fcontractexpquotetype,t.fcontractentrychangerate,t.fcontractnotpayamount,t.foricontractnotpayamount from t_er_pubreimcontract t where (t.foricontractnotpayamount = 0 or t.foricontractnotpayamount is null) and t.fcontractnotpayamount != 0 and t.fcontractnotpayamount is not null", new ResultSetHandler() {
                    @Override
                    public Object handle(ResultSet resultSet) throws Exception {

                        while (resultSet.next()) {
                            Long fentryid = resultSet.getLong("fentryid");
                            BigDecimal fcontractnotpayamount = resultSet.getBigDecimal("fcontractnotpayamount");
                            String fcontractexpquotetype = resultSet.getString("fcontractexpquotetype");
                            BigDecimal fcontractentrychangerate = resultSet.getBigDecimal("fcontractentrychangerate");
                            BigDecimal foricontractnotpayamount = AmountUtils.getOriAmount(fcontractnotpayamount, fcontractentrychangerate, 4, fcontractexpquotetype);
                            updateList.add(new Object[]{foricontractnotpayamount, fentryid});
                        }

                        return null;
                    }
                }
        );
        // Returns early when no row qualifies, so no batch is executed.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata bills");
            return result;
        }

        // Example: 12000 rows flush as 5000 and 5000 in the loop, and the remaining 2000 flush
        // afterwards.
        List<Object[]> updateObjs = new ArrayList<>(1);
        for (Object[] objects : updateList) {
            updateObjs.add(objects);
            // 5000条刷新一次
            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"), "update t_er_pubreimcontract set foricontractnotpayamount = ?  where fentryid = ?", updateObjs);
                updateObjs.clear();
            }
        }
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), "update t_er_pubreimcontract set foricontractnotpayamount = ?  where fentryid = ?", updateObjs);
        }
        // Reports the total number of rows read, which is also the number of update parameter sets
        // sent.
        result.setLog("update t_er_pubreimcontract foricontractnotpayamount" + updateList.size() + " record...");

        Long publicReimEnd = System.currentTimeMillis();
        // Elapsed milliseconds measured from before the query.
        result.setLog("对公报销单关联合同分录未付金额数据升级完毕,升级时长为:" + (publicReimEnd - start));
        return result;
    }
}
