/*
 * Recomputes the not-paid and available amounts, in both local and original currency, on
 * t_er_contractbill_s for non-framework contracts in statuses A to F or J. Each contract starts
 * with a not-paid amount of zero and an available amount equal to its stored fnotpayamount, or
 * forinotpayamount for the original currency. Three grouped sums then each add to the not-paid
 * figure and subtract the same amount from the available one: prepay bill entries, prepay contract
 * write-offs, and public reimbursement contract entries, all on bills in statuses B, C, E or F.
 * The working values live in one map keyed by contract id, which is flattened into update rows and
 * written in batches of MAX_SIZE.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeContractPayAmountServiceImpl implements IUpgradeService {

    /**
     * Rows per executeBatch call of the final update.
     */
    private static final int MAX_SIZE = 5000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        // The result is tagged with the warning level and later receives the start, count and
        // elapsed-time messages.
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("开始合同台账单历史数据升级");
        Long start = System.currentTimeMillis();
        // Only tells whether the first query found any contract; the three sum queries are skipped
        // when it stays empty.
        Set<Long> fidSet = new HashSet<>();
        // contract id，List<Object>[未付金额（本位），可用金额（本位），未付金额（原币），可用金额（原币）]
        Map<Long,List<Object[]>> updateExpenseMap = new HashMap<>();
        // Flat list of five-value arrays, built from the map once all adjustments are done.
        List<Object[]> updateList = new LinkedList<>();

            /* 查询合同台账分录数据集合 */
            DB.query(DBRoute.of("er"),
                "select fid,fnotpayamount,fnonpayamount,favailableamount,forinonpayamount,foriavailableamount,forinotpayamount from t_er_contractbill_s where fid in " +
                    "(select fid from t_er_contractbill where fbillstatus in ('A','B','C','D','E','F','J') and frameworkcontract = '0');",
                new ResultSetHandler() {

                    @Override
                    public Object handle(ResultSet resultSet) throws Exception {
                        // Each row creates a fresh one-element list, so if the same fid came back
                        // twice the later row would replace the earlier entry in the map.
                        while (resultSet.next()) {
                            List<Object[]> updateAmountList = new LinkedList<>();
                            Long billid = resultSet.getLong("fid");
                            fidSet.add(billid);
                            BigDecimal fnotpayamount = resultSet.getBigDecimal("fnotpayamount");
                            BigDecimal forinotpayamount = resultSet.getBigDecimal("forinotpayamount");
                            BigDecimal fnonpayamount = BigDecimal.ZERO;
                            // Starting point before any adjustment: nothing counted as not paid
                            // and the whole not-paid amount available; for example a contract with
                            // fnotpayamount 1,000 starts as {0, 1000}.
                            BigDecimal availableamount = fnotpayamount;
                            BigDecimal forinonpayamount = BigDecimal.ZERO;
                            BigDecimal oriavailableamount = forinotpayamount;
                            // Array layout is [nonpay, available, original nonpay, original
                            // available, fid], with fid last so it binds to the where placeholder
                            // of the update.
                            updateAmountList.add(new Object[] {fnonpayamount, availableamount, forinonpayamount, oriavailableamount, billid});
                            updateExpenseMap.put(billid, updateAmountList);
                        }
                        return null;
                    }
                });

            // The three follow-up queries run only when some contracts were found.
            if (!fidSet.isEmpty()) {
                /* 查询合同台账分录对应的预付单分录 */
                String params = "select fid from t_er_contractbill_s where fid in (select fid from t_er_contractbill where fbillstatus in ('A','B','C','D','E','F','J') and frameworkcontract = '0')";
                // params repeats the contract filter as an inner select, and String.format places
                // it inside each IN clause, so each sum query only groups rows linked to those
                // contracts without binding ids one by one.
                String sql =
                    String.format("select a.fsourcebillid,sum(a.fexpeapprovecurramount) fexpeapprovecurramount,sum(a.fexpeapproveamount) fexpeapproveamount from t_er_prepaybillentry a inner join t_er_prepaybill b on a.fid = b.fid "
                            + "where b.fbillstatus in ('B','C','E','F') and a.fsourcebillid in (%s) group by a.fsourcebillid;",
                        params);
                DB.query(DBRoute.of("er"), sql,
                    new ResultSetHandler() {

                        @Override
                        public Object handle(ResultSet resultSet) throws Exception {
                            while (resultSet.next()) {
                                Long fsourcebillid = resultSet.getLong("fsourcebillid");
                                BigDecimal fexpeapprovecurramount = resultSet.getBigDecimal("fexpeapprovecurramount");
                                BigDecimal fexpeapproveamount = resultSet.getBigDecimal("fexpeapproveamount");
                                // A row whose id is not a key of the map is ignored; for an SQL
                                // NULL id getLong returns 0, which is looked up like any other id.
                                List<Object[]> amountList = updateExpenseMap.get(fsourcebillid);
                                if (amountList != null && amountList.size() > 0) {
                                    Object[] amountObject = amountList.get(0);
                                    BigDecimal nonpayamount = (BigDecimal) amountObject[0];
                                    BigDecimal availableamount = (BigDecimal) amountObject[1];
                                    BigDecimal orinonpayamount = (BigDecimal) amountObject[2];
                                    BigDecimal oriavailableamount = (BigDecimal) amountObject[3];
                                    // [未付金额，可用金额，未付金额（原币），可用金额（原币）]
                                    amountObject[0] = nonpayamount.add(fexpeapprovecurramount);
                                    amountObject[1] = availableamount.subtract(fexpeapprovecurramount);
                                    amountObject[2] = orinonpayamount.add(fexpeapproveamount);
                                    amountObject[3] = oriavailableamount.subtract(fexpeapproveamount);
                                }
                            }
                            return null;
                        }
                    });
                /* 查询合同台账分录对应的预付合同分录 */
                sql =
                    String.format("select a.fcontractsid,sum(a.fcontractcurrwriteoff) fcontractcurrwriteoff,sum(a.fcontractwriteoff) fcontractwriteoff from t_er_prepaycontract a inner join t_er_prepaybill b on a.fid = b.fid "
                            + "where b.fbillstatus in ('B','C','E','F') and a.fcontractsid in (%s) group by a.fcontractsid;",
                        params);
                // Contract write-offs recorded on prepay bills move the same way: added to
                // not-paid and taken from available, for local and original currency alike.
                DB.query(DBRoute.of("er"), sql,
                    new ResultSetHandler() {

                        @Override
                        public Object handle(ResultSet resultSet) throws Exception {
                            while (resultSet.next()) {
                                Long fcontractsid = resultSet.getLong("fcontractsid");
                                BigDecimal fcontractcurrwriteoff = resultSet.getBigDecimal("fcontractcurrwriteoff");
                                BigDecimal fcontractwriteoff = resultSet.getBigDecimal("fcontractwriteoff");
                                // Keyed by fcontractsid, which is compared with the contract fid
                                // used as the map key.
                                List<Object[]> amountList = updateExpenseMap.get(fcontractsid);
                                if (amountList != null && amountList.size() > 0) {
                                    Object[] amountObject = amountList.get(0);
                                    BigDecimal nonpayamount = (BigDecimal) amountObject[0];
                                    BigDecimal availableamount = (BigDecimal) amountObject[1];
                                    BigDecimal orinonpayamount = (BigDecimal) amountObject[2];
                                    BigDecimal oriavailableamount = (BigDecimal) amountObject[3];
                                    // [未付金额，可用金额，未付金额（原币），可用金额（原币）]
                                    amountObject[0] = nonpayamount.add(fcontractcurrwriteoff);
                                    amountObject[1] = availableamount.subtract(fcontractcurrwriteoff);
                                    amountObject[2] = orinonpayamount.add(fcontractwriteoff);
                                    amountObject[3] = oriavailableamount.subtract(fcontractwriteoff);
                                }
                            }
                            return null;
                        }
                    });
                /* 查询合同台账分录对应的报销单分录 */
                sql =
                    String.format("select a.fcontractsid,sum(a.fcontractnonpayamount) fcontractnonpayamount,sum(a.foricontractnonpayamount) foricontractnonpayamount from t_er_pubreimcontract a inner join t_er_pubreimbill b on a.fid = b.fid "
                            + "where b.fbillstatus in ('B','C','E','F') and a.fcontractsid in (%s) group by a.fcontractsid;",
                        params);
                // Non-paid amounts of public reimbursement contract entries are the third
                // adjustment; because every step only adds or subtracts, the order of the three
                // queries does not change the result.
                DB.query(DBRoute.of("er"), sql,
                    new ResultSetHandler() {

                        @Override
                        public Object handle(ResultSet resultSet) throws Exception {
                            while (resultSet.next()) {
                                Long fcontractsid = resultSet.getLong("fcontractsid");
                                BigDecimal fcontractnonpayamount = resultSet.getBigDecimal("fcontractnonpayamount");
                                BigDecimal foricontractnonpayamount = resultSet.getBigDecimal("foricontractnonpayamount");
                                List<Object[]> amountList = updateExpenseMap.get(fcontractsid);
                                if (amountList != null && amountList.size() > 0) {
                                    Object[] amountObject = amountList.get(0);
                                    BigDecimal nonpayamount = (BigDecimal) amountObject[0];
                                    BigDecimal availableamount = (BigDecimal) amountObject[1];
                                    BigDecimal orinonpayamount = (BigDecimal) amountObject[2];
                                    BigDecimal oriavailableamount = (BigDecimal) amountObject[3];
                                    // [未付金额，可用金额，未付金额（原币），可用金额（原币）]
                                    amountObject[0] = nonpayamount.add(fcontractnonpayamount);
                                    amountObject[1] = availableamount.subtract(fcontractnonpayamount);
                                    amountObject[2] = orinonpayamount.add(foricontractnonpayamount);
                                    amountObject[3] = oriavailableamount.subtract(foricontractnonpayamount);
                                }
                            }
                            return null;
                        }
                    });
            }
        if (updateExpenseMap != null && updateExpenseMap.size() > 0) {
            // [未付金额，可用金额，未付金额（原币），可用金额（原币）]
            Iterator<Map.Entry<Long, List<Object[]>>> iterator = updateExpenseMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, List<Object[]>> entry = iterator.next();
                List<Object[]> objectList = entry.getValue();
                if (objectList != null && objectList.size() > 0) {
                    Object[] theObjects = objectList.get(0);
                    // Copies the five values of each entry's first array into a new array in the
                    // same order, giving one update row per contract.
                    Object[] objects = {
                        theObjects[0], theObjects[1], theObjects[2], theObjects[3], theObjects[4]
                    };
                    updateList.add(objects);
                }
            }
        }

        // An empty list returns the result right away, without running an update or logging the
        // elapsed time.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata contract bills");
            return result;
        } else {
            // Buffer of at most MAX_SIZE arrays, cleared after each batch; the statement's five
            // placeholders line up with the array layout built from the first query.
            List<Object[]> updateObjs = new ArrayList<>(1);
            for (Object[] objects : updateList) {
                updateObjs.add(objects);
                if (updateObjs.size() >= MAX_SIZE) {
                    DB.executeBatch(DBRoute.of("er"), "update t_er_contractbill_s set fnonpayamount = ?, favailableamount = ?, forinonpayamount = ?, foriavailableamount = ? where fid = ?", updateObjs);
                    updateObjs.clear();
                }
            }
            // Writes whatever is left after the last full batch.
            if (!updateObjs.isEmpty()) {
                DB.executeBatch(DBRoute.of("er"), "update t_er_contractbill_s set fnonpayamount = ?, favailableamount = ?, forinonpayamount = ?, foriavailableamount = ? where fid = ?", updateObjs);
            }
            // Logs the total count of rows sent, followed by the elapsed milliseconds since start.
            result.setLog("update t_er_contractbill_s " + updateList.size() + " record...");
            Long contractEnd = System.currentTimeMillis();
            result.setLog("合同台账单数据升级完毕,升级时长为:" + (contractEnd - start));
        }

        return result;
    }
}
