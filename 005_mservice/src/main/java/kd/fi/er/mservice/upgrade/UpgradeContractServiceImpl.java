/*
 * Creates a default row in t_er_contractbill_s for each contract bill whose fid has no row there
 * yet. Existing split ids are loaded into a set. Every contract id is then read and, unless the
 * set holds it, turned into a 29-value array of zero amounts, a null sign date and
 * single-character flags. The arrays are collected in memory and inserted through one prepared
 * statement in batches of MAX_SIZE, and the method returns early when no contract is missing a
 * row.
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

public class UpgradeContractServiceImpl implements IUpgradeService {

    /**
     * Rows per executeBatch call; for example 11,000 new rows go out as 5,000 and 5,000 inside the
     * loop and 1,000 after it.
     */
    private static final int MAX_SIZE = 5000;

    /**
     * None of the four arguments is read; every query and insert uses the "er" route.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // The result carries the warning level and then receives the start, count and elapsed-time
        // messages.
        result.setEl("warning");
        result.setLog("开始合同台账单拆分表历史数据");
        // Read before the first query so the elapsed time covers both reading and inserting.
        Long start = System.currentTimeMillis();
        // Ids of contracts that already have a split row, read in full before the contract table
        // is scanned.
        Set<Long> fidSet = new HashSet<>();
        // Filled by the query callbacks with one insert parameter array per missing contract, then
        // drained by the batch loop.
        List<Object[]> updateList = new LinkedList<>();
        DB.query(DBRoute.of("er"), "select fid from t_er_contractbill_s", new ResultSetHandler() {

            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    Long billid = resultSet.getLong("fid");
                    fidSet.add(billid);
                }
                return null;
            }
        });
        // With no existing split rows, the other branch takes all contracts without a lookup.
        if (!fidSet.isEmpty()) {
            // Existing ids are excluded in memory below, so the statement carries no placeholders.
            String sql = "select fid from t_er_contractbill;";
            DB.query(DBRoute.of("er"), sql,
                    new ResultSetHandler() {

                        @Override
                        public Object handle(ResultSet resultSet) throws Exception {
                            while (resultSet.next()) {
                                Long fid = resultSet.getLong("fid");
                                // Contracts that already have a split row are skipped, so running
                                // the upgrade again adds only rows still missing.
                                if (fidSet.contains(fid)) {
                                    continue;
                                }
                                // Values are bound by position, so this 29-entry array must follow
                                // the column list of the insert exactly, with the trailing names
                                // only labelling each slot; fbeforefrozenstatu and the three flags
                                // are char literals and fattachmentcount is an Integer, not
                                // strings or BigDecimals.
                                updateList.add(new Object[] {fid
                                        , BigDecimal.ZERO // fbalanceamount
                                        , BigDecimal.ZERO // floanedamount
                                        , BigDecimal.ZERO // fbillcanloanamount
                                        , BigDecimal.ZERO // fusedamount
                                        , BigDecimal.ZERO // fchangetimes
                                        , BigDecimal.ZERO // fwithholdingamount
                                        , BigDecimal.ZERO // foriusedamount
                                        , BigDecimal.ZERO // foricanloanamount
                                        , BigDecimal.ZERO // foriloanedamount
                                        , BigDecimal.ZERO // finvoiceamount
                                        , BigDecimal.ZERO // finvoiceamountremain
                                        , BigDecimal.ZERO // fnotpayamount
                                        , BigDecimal.ZERO // fpayedamount
                                        , BigDecimal.ZERO // foribalanceamount
                                        , BigDecimal.ZERO // foriginalamount
                                        , BigDecimal.ZERO // fchangeamount
                                        , BigDecimal.ZERO // forinotpayamount
                                        , BigDecimal.ZERO // foripayedamount
                                        , BigDecimal.ZERO // fcontractamount
                                        , BigDecimal.ZERO // foriwithholdingamount
                                        , null // fsigndate
                                        , ' ' // fbeforefrozenstatu
                                        , 0 // fattachmentcount
                                        , '0' // fneedimagescan
                                        , '0' // fisenableinvoice
                                        , '0' // finvokeinvoicecloud
                                        , BigDecimal.ZERO // favailableamount
                                        , BigDecimal.ZERO // fnonpayamount
                                });
                            }
                            return null;
                        }
                    });
        } else {
            DB.query(DBRoute.of("er"), "select fid from t_er_contractbill;",
                    new ResultSetHandler() {

                        @Override
                        public Object handle(ResultSet resultSet) throws Exception {
                            while (resultSet.next()) {
                                Long fid = resultSet.getLong("fid");
                                // Same default array as the other branch; a change to the column
                                // list has to be made in both places.
                                updateList.add(new Object[] {fid
                                        , BigDecimal.ZERO // fbalanceamount
                                        , BigDecimal.ZERO // floanedamount
                                        , BigDecimal.ZERO // fbillcanloanamount
                                        , BigDecimal.ZERO // fusedamount
                                        , BigDecimal.ZERO // fchangetimes
                                        , BigDecimal.ZERO // fwithholdingamount
                                        , BigDecimal.ZERO // foriusedamount
                                        , BigDecimal.ZERO // foricanloanamount
                                        , BigDecimal.ZERO // foriloanedamount
                                        , BigDecimal.ZERO // finvoiceamount
                                        , BigDecimal.ZERO // finvoiceamountremain
                                        , BigDecimal.ZERO // fnotpayamount
                                        , BigDecimal.ZERO // fpayedamount
                                        , BigDecimal.ZERO // foribalanceamount
                                        , BigDecimal.ZERO // foriginalamount
                                        , BigDecimal.ZERO // fchangeamount
                                        , BigDecimal.ZERO // forinotpayamount
                                        , BigDecimal.ZERO // foripayedamount
                                        , BigDecimal.ZERO // fcontractamount
                                        , BigDecimal.ZERO // foriwithholdingamount
                                        , null // fsigndate
                                        , ' ' // fbeforefrozenstatu
                                        , 0 // fattachmentcount
                                        , '0' // fneedimagescan
                                        , '0' // fisenableinvoice
                                        , '0' // finvokeinvoicecloud
                                        , BigDecimal.ZERO // favailableamount
                                        , BigDecimal.ZERO // fnonpayamount
                                });
                            }
                            return null;
                        }
                    });
        }

        // Returns without touching the table when every contract already has a split row or the
        // contract table is empty.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata bills");
            return result;
        } else {
            // Batch buffer of at most MAX_SIZE arrays, cleared after each executeBatch so no row
            // is inserted twice.
            List<Object[]> updateObjs = new ArrayList<>(1);
            // Twenty-nine placeholders, one per column and per array slot.
            String updateSql = "INSERT INTO t_er_contractbill_s (fid,fbalanceamount,floanedamount,fbillcanloanamount,fusedamount,fchangetimes,fwithholdingamount,foriusedamount,foricanloanamount,foriloanedamount,finvoiceamount,finvoiceamountremain,fnotpayamount,fpayedamount,foribalanceamount,foriginalamount,fchangeamount,forinotpayamount,foripayedamount,fcontractamount,foriwithholdingamount,fsigndate,fbeforefrozenstatu,fattachmentcount,fneedimagescan,fisenableinvoice,finvokeinvoicecloud,favailableamount,fnonpayamount) "
                    + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
            for (int j = 0; j < updateList.size(); j++) {
                updateObjs.add(updateList.get(j));
                if (updateObjs.size() >= MAX_SIZE) {
                    DB.executeBatch(DBRoute.of("er"), updateSql, updateObjs);
                    updateObjs.clear();
                }
            }
            // Sends the rows left over after the last full batch.
            if (!updateObjs.isEmpty()) {
                DB.executeBatch(DBRoute.of("er"), updateSql, updateObjs);
            }
            // Logs the count of inserted rows and then the elapsed milliseconds since start.
            result.setLog("update t_er_contractbill_s" + updateList.size() + " record...");
            Long applyProjectEnd = System.currentTimeMillis();
            result.setLog("合同台账单拆分表升级完毕,升级时长为:" + (applyProjectEnd - start));
        }

        return result;
    }
}
