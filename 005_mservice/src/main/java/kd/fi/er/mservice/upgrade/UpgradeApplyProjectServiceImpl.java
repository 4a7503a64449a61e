/*
 * Creates a default row in t_er_applyprojectbill_s for each apply-project bill whose id has no row
 * there yet. The ids already in the split table are loaded into a set first. Every bill id is then
 * read and, unless the set holds it, turned into an eleven-value parameter array of zeros and flag
 * defaults. The arrays are collected in memory and inserted through one prepared statement in
 * batches of MAX_SIZE, and the method returns early when nothing is missing.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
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

public class UpgradeApplyProjectServiceImpl implements IUpgradeService {

    /**
     * Rows sent per executeBatch call; for example 12,000 missing bills go out as 5,000 and 5,000
     * inside the loop, then the last 2,000 after it.
     */
    private static final int MAX_SIZE = 5000;

    /**
     * None of the four arguments is read; every statement runs against the "er" route.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("开始立项单拆分表历史数据");
        // Taken before the first query so the final log reports the elapsed milliseconds of
        // reading and inserting together.
        Long start = System.currentTimeMillis();
        // Holds the ids that already have a split row; those bills are skipped below.
        Set<Long> fidSet = new HashSet<>();
        // Filled by the query callbacks and drained by the batch loop; each entry holds one
        // insert's parameter values, fid first.
        List<Object[]> updateList = new LinkedList<>();
        DB.query(DBRoute.of("er"), "select fid from t_er_applyprojectbill_s", new ResultSetHandler() {

            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    Long billid = resultSet.getLong("fid");
                    fidSet.add(billid);
                }
                return null;
            }
        });
        // When the split table is empty, the other branch takes every bill without a lookup.
        if (!fidSet.isEmpty()) {
            // Every bill is read and ids that already have a split row are skipped while reading,
            // so the statement does not grow with the split table.
            String sql = "select fid from t_er_applyprojectbill;";
            DB.query(DBRoute.of("er"), sql,
                    new ResultSetHandler() {

                        @Override
                        public Object handle(ResultSet resultSet) throws Exception {
                            while (resultSet.next()) {
                                int i = 0;
                                Long fid = resultSet.getLong("fid");
                                if (fidSet.contains(fid)) {
                                    continue;
                                }
                                // Default values for a new split row: zero amounts and attachment
                                // count, "0" for the two invoice flags, and a single space for
                                // fneedimagescan.
                                BigDecimal fcancontractamount = BigDecimal.ZERO;
                                BigDecimal fcontractamount = BigDecimal.ZERO;
                                Long fattachmentcount = 0L;
                                String fisenableinvoice = "0";
                                String fneedimagescan = " ";
                                String finvokeinvoicecloud = "0";
                                BigDecimal fnotpayamount = BigDecimal.ZERO;
                                BigDecimal fnonpayamount = BigDecimal.ZERO;
                                BigDecimal fpayamount = BigDecimal.ZERO;
                                BigDecimal favailableamount = BigDecimal.ZERO;
                                // Element order must match the column list of the insert statement
                                // below, since values are bound by position.
                                updateList.add(new Object[] {fid, fcancontractamount, fcontractamount, fattachmentcount, fisenableinvoice, fneedimagescan, finvokeinvoicecloud,
                                        fnotpayamount, fnonpayamount, fpayamount, favailableamount});
                                i++;
                            }
                            return null;
                        }
                    });
        } else {
            // Same read as the other branch but with no membership check, because an empty split
            // table means no bill has a row yet.
            DB.query(DBRoute.of("er"), "select fid from t_er_applyprojectbill;",
                    new ResultSetHandler() {

                        @Override
                        public Object handle(ResultSet resultSet) throws Exception {
                            while (resultSet.next()) {
                                int i = 0;
                                Long fid = resultSet.getLong("fid");
                                BigDecimal fcancontractamount = BigDecimal.ZERO;
                                BigDecimal fcontractamount = BigDecimal.ZERO;
                                Long fattachmentcount = 0L;
                                String fisenableinvoice = "0";
                                String fneedimagescan = " ";
                                String finvokeinvoicecloud = "0";
                                BigDecimal fnotpayamount = BigDecimal.ZERO;
                                BigDecimal fnonpayamount = BigDecimal.ZERO;
                                BigDecimal fpayamount = BigDecimal.ZERO;
                                BigDecimal favailableamount = BigDecimal.ZERO;
                                updateList.add(new Object[] {fid, fcancontractamount, fcontractamount, fattachmentcount, fisenableinvoice, fneedimagescan, finvokeinvoicecloud,
                                        fnotpayamount, fnonpayamount, fpayamount, favailableamount});
                                i++;
                            }
                            return null;
                        }
                    });
        }

        // With nothing to insert the method returns at once, so the elapsed-time log is not
        // written.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata bills");
            return result;
        } else {
            // Reusable buffer that holds at most MAX_SIZE arrays; it is cleared after each batch
            // so no row is sent twice.
            List<Object[]> updateObjs = new ArrayList<>(1);
            String updateSql = "insert into t_er_applyprojectbill_s (fid,fcancontractamount,fcontractamount,fattachmentcount,fisenableinvoice,fneedimagescan,finvokeinvoicecloud,fnotpayamount,fnonpayamount,fpayamount,favailableamount) values (?,?,?,?,?,?,?,?,?,?,?);";
            for (int j = 0; j < updateList.size(); j++) {
                updateObjs.add(updateList.get(j));
                if (updateObjs.size() >= MAX_SIZE) {
                    DB.executeBatch(DBRoute.of("er"), updateSql, updateObjs);
                    result.setLog("update t_er_applyprojectbill_s" + MAX_SIZE + " record...");
                    updateObjs.clear();
                }
            }
            // Sends the remainder that did not fill a whole batch; skipped when the count is an
            // exact multiple of MAX_SIZE.
            if (!updateObjs.isEmpty()) {
                DB.executeBatch(DBRoute.of("er"), updateSql, updateObjs);
            }
            Long applyProjectEnd = System.currentTimeMillis();
            result.setLog("立项单数据拆分表升级完毕,升级时长为:" + (applyProjectEnd - start));
        }

        return result;
    }
}
