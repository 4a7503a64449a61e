/*
 * Recomputes the non-pay amount on project-type public reimbursement expense details for bills in
 * statuses B, C, E, F, G or I, as an upgrade step run after SQL execution. Expense rows are summed
 * per bill, source bill and project number. Write-off rows of the same bills then reduce those
 * sums when their loan project number matches. A write-off with no project number reduces them
 * instead when the referenced prepay or daily loan bill has an entry pointing at the group's
 * source bill. The rows of each bill and source bill are first zeroed, then the row kept for each
 * group gets its net amount, in batches of MAX_SIZE.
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

import org.apache.commons.lang.StringUtils;

public class UpgradePublicreimNonPayAmountServiceImpl implements IUpgradeService {

    /**
     * Rows per executeBatch call; both update passes flush at this size and send any remainder
     * after their loop.
     */
    private static final int MAX_SIZE = 5000;
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The warning level is set up front and kept on every return path.
        result.setEl("warning");
        result.setLog("开始对公报销单历史数据");

        Long start = System.currentTimeMillis();

        // 单据id
        Set<Long> fidSet = new HashSet<>();

        // 费用明细数据准备
        // key为：单据id&来源单据id&项目编号
        // value为：[累计金额, 单据id, 来源单据id, 明细id]
        Map<String, List<Object[]>> updateExpenseMap = new HashMap<>();

        // 更新后的集合
        List<Object[]> updateList = new LinkedList<>();

        // Rows come in ascending fdetailid order, so the first row seen for a key, whose detail id
        // is the one stored, has the lowest detail id of its group.
        DB.query(DBRoute.of("er"),
                "select t.fid,t.fwbsrcbillid,t.fexpeapprovecurramount,t.fwbcuramount,t.fdetailid,t.fentryprojectno from t_er_pubreimexpdet t where t.fid in (select fid from t_er_pubreimbill where fbillstatus in ('B','C','E','F','G','I') and fstdreimbursetype = 'biztype_project') order by t.fdetailid", new ResultSetHandler() {
                    @Override
                    public Object handle(ResultSet resultSet) throws Exception {
                        while (resultSet.next()) {
                            Long billid = resultSet.getLong("fid");
                            Long wbsrcbillid = resultSet.getLong("fwbsrcbillid");
                            Long fdetailid = resultSet.getLong("fdetailid");
                            // Only fwbcuramount feeds the running sum; the selected
                            // fexpeapprovecurramount column is not read.
                            BigDecimal fwbcuramount = resultSet.getBigDecimal("fwbcuramount");
                            String fentryprojectno = resultSet.getString("fentryprojectno");

                            // A null project number appears as the text null in the key, and
                            // getLong reads a null id column as 0.
                            String key = billid + "&" + wbsrcbillid + "&" + fentryprojectno;

                            fidSet.add(billid);

                            if (updateExpenseMap.containsKey(key)) {
                                List<Object[]> updateExpAmountList = updateExpenseMap.get(key);

                                if (updateExpAmountList != null && updateExpAmountList.size() > 0) {
                                    Object[] updateObject = updateExpAmountList.get(0);
                                    // Each key's list holds exactly one array, so later rows only
                                    // add to its amount: rows of 100 and 50 under one key give
                                    // 150.
                                    updateObject[0] = ((BigDecimal) updateObject[0]).add(fwbcuramount); // 累积金额
                                }
                            } else {
                                List<Object[]> updateExpAmountList = new LinkedList<>();
                                updateExpAmountList.add(new Object[]{fwbcuramount,billid, wbsrcbillid, fdetailid});
                                updateExpenseMap.put(key, updateExpAmountList);
                            }

                        }
                        return null;
                    }

                });

        // 准备冲销单数据
        // key:单据id&分录id&来源单据id
        // value:[单据id, 来源单据id, 冲销金额, 借款单编号, 来源单据类型, 借款项目编号]
        Map<String, List<Object[]>> updateWriteOffMap = new HashMap<>();

        // Skipped when no expense rows matched.
        if (!fidSet.isEmpty()) {


            // Same bill filter as the expense query, so no per-bill placeholders are needed.
            String sql = "select t.fid,t.fsourcebillid,t.floanbillnov1,t.fsrcbilltype,t.fcurraccloanamount,t.fentryid,t.floanprojectno from t_er_pubreimwrioffdet t where t.fid in (select fid from t_er_pubreimbill where fbillstatus in ('B','C','E','F','G','I') and fstdreimbursetype = 'biztype_project');";
            // One single-element list is stored per write-off entry, in the order [bill id, source
            // bill id, amount, loan bill number, source bill type, loan project number].
            DB.query(DBRoute.of("er"), sql, new ResultSetHandler() {

                @Override
                public Object handle(ResultSet resultSet) throws Exception {

                    while (resultSet.next()) {
                        List<Object[]> updateWriOffList = new LinkedList<>();
                        Long billid = resultSet.getLong("fid");
                        Long fentryid = resultSet.getLong("fentryid");
                        String sourcebillid = resultSet.getString("fsourcebillid");
                        BigDecimal fcurraccloanamount = resultSet.getBigDecimal("fcurraccloanamount");
                        String billNo = resultSet.getString("floanbillnov1");
                        String billType = resultSet.getString("fsrcbilltype");
                        String floanprojectno = resultSet.getString("floanprojectno");

                        updateWriOffList.add(new Object[]{billid, sourcebillid, fcurraccloanamount,billNo,billType,floanprojectno});

                        // The entry id keeps each write-off row separate; only the first key part,
                        // the bill id, is used for matching.
                        updateWriteOffMap.put(billid + "&" + fentryid + "&" + sourcebillid, updateWriOffList);
                    }

                    return null;
                }

            });
        }

        // For each expense group, every write-off row is visited; the ones that match are
        // subtracted one after another from the group's amount.
        if (updateExpenseMap != null && updateExpenseMap.size() > 0) {

            Iterator<Map.Entry<String, List<Object[]>>> iterator = updateExpenseMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<Object[]>> entry = iterator.next();
                List<Object[]> objectList = entry.getValue();
                String key = getFid(entry.getKey());

                if (updateWriteOffMap != null && updateWriteOffMap.size() > 0) {
                    Iterator<Map.Entry<String, List<Object[]>>> writeOffIterator = updateWriteOffMap.entrySet().iterator();

                    while (writeOffIterator.hasNext()) {
                        Map.Entry<String, List<Object[]>> writeOffEntry = writeOffIterator.next();
                        List<Object[]> writeOffObjectList = writeOffEntry.getValue();
                        String writeOffKey = getFid(writeOffEntry.getKey());

                        // Groups are matched to write-offs by bill id only, taken from the first
                        // key part by getFid; an empty id never matches.
                        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(writeOffKey) || !writeOffKey.equals(key)) {
                            continue;
                        }
                        if (writeOffObjectList != null && writeOffObjectList.size() > 0 && objectList != null && objectList.size() > 0) {
                            Object[] writeOffObject = writeOffObjectList.get(0);
                            Object[] row = objectList.get(0);

                            // 有借款项目编号时按项目编号匹配
                            String loanprojectno = (String) writeOffObject[5];
                            if (StringUtils.isEmpty(loanprojectno)) {
                                // 没有项目编号时根据单据编号、来源单据id和单据类型判断
                                if (isExistBill((String) writeOffObject[3], (Long) row[2], (String) writeOffObject[4])) {
                                    BigDecimal expeapprovecurramount = (BigDecimal) row[0];
                                    BigDecimal curraccloanamount = (BigDecimal) writeOffObject[2];
                                    row[0] = expeapprovecurramount.subtract(curraccloanamount);
                                }
                            } else {
                                // The loan project number must equal the third key part, the
                                // group's project number. Example: a group sum of 150 and a
                                // write-off of 30 on the same project leaves 120, and a second
                                // such write-off of 30 leaves 90.
                                String[] parts = entry.getKey().split("&");
                                if (parts != null && parts.length > 2 && loanprojectno.equals(parts[2])) {
                                    BigDecimal expeapprovecurramount = (BigDecimal) row[0];
                                    BigDecimal curraccloanamount = (BigDecimal) writeOffObject[2];
                                    row[0] = expeapprovecurramount.subtract(curraccloanamount);
                                }
                            }
                        }
                    }
                }
                if (objectList != null && objectList.size() > 0) {
                    // Every group is added, whether or not any write-off reduced it.
                    updateList.add(objectList.get(0));
                }
            }
        }

        // The list is empty only when no expense rows matched.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata bills");
            return result;
        }

        List<Object[]> updateObjs = new ArrayList<>(1);
        // This first pass zeroes the non-pay amount on all detail rows of each bill and source
        // bill, so the rows of a group other than the stored one end at 0.
        for (Object[] objects : updateList) {
            updateObjs.add(new Object[]{objects[1],objects[2]});

            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"), "update t_er_pubreimexpdet set fexpnonpayamount = 0 where fid = ? and fwbsrcbillid = ?", updateObjs);
                result.setLog("update t_er_pubreimexpdet " + MAX_SIZE + " record...");
                updateObjs.clear();
            }
        }
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), "update t_er_pubreimexpdet set fexpnonpayamount = 0 where fid = ? and fwbsrcbillid = ?", updateObjs);
            result.setLog("update t_er_pubreimexpdet " + updateObjs.size() + " record...");
        }

        updateObjs.clear();

        // This second pass must follow the zeroing: it writes the net amount into the one stored
        // detail row, and the array order [amount, bill id, source bill id, detail id] matches the
        // placeholders.
        for (Object[] objects : updateList) {
            updateObjs.add(objects);

            if (updateObjs.size() >= MAX_SIZE) {
                // 开始分批更新
                DB.executeBatch(DBRoute.of("er"), "update t_er_pubreimexpdet set fexpnonpayamount = ? where fid = ? and fwbsrcbillid = ? and fdetailid = ?", updateObjs);
                result.setLog("update t_er_pubreimexpdet " + MAX_SIZE + " record...");
                updateObjs.clear();
            }
        }
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), "update t_er_pubreimexpdet set fexpnonpayamount = ? where fid = ? and fwbsrcbillid = ? and fdetailid = ?", updateObjs);
            result.setLog("update t_er_pubreimexpdet " + updateObjs.size() + " record...");
        }

        Long publicReimEnd = System.currentTimeMillis();

        // The elapsed time is in milliseconds.
        result.setLog("对公报销单数据升级完毕,升级时长为:" + (publicReimEnd - start));
        return result;
    }

    /**
     * Returns true as soon as one entry of the bill with this number has fsourcebillid equal to
     * billId; the one-element array lets the anonymous handler set the flag.
     */
    private boolean isExistBill(String billNo, Long billId, String billType) {
        boolean[] isExist = {false};
        if ("er_prepaybill".equals(billType)) {
            DB.query(DBRoute.of("er"), "select t.fid from t_er_prepaybillentry t where t.fid in (select fid from t_er_prepaybill where fbillno = ?) and fsourcebillid = ?", new Object[]{billNo, billId}, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        isExist[0] = true;
                        if (isExist[0]) {
                            break;
                        }
                    }
                    return null;
                }
            });
        } else if ("er_dailyloanbill".equals(billType)) {
            DB.query(DBRoute.of("er"), "select t.fid from t_er_dailyloandetail t where t.fid in (select fid from t_er_dailyloanbill where fbillno = ?) and fsourcebillid = ?", new Object[]{billNo, billId}, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        isExist[0] = true;
                        if (isExist[0]) {
                            break;
                        }
                    }
                    return null;
                }
            });
        }

        return isExist[0];
    }

    /**
     * Returns the text before the first ampersand, or an empty string for a null or empty key,
     * which the caller treats as no match.
     */
    private String getFid(String key) {
        String fid = "";
        if (!StringUtils.isEmpty(key)) {
            String[] parts = key.split("&");
            if (parts != null && parts.length > 0) {
                fid = parts[0];
            }
        }
        return fid;
    }

}
