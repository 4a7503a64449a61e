/*
 * Recomputes the stored tax transfer-out amount for every row of five expense detail tables on the
 * "er" route, as an upgrade step. It reads the formula setting once, then runs one query per table
 * in a fixed order. Each result handler collects all rows into the shared updateList, derives the
 * amount from the chosen formula, and writes it back in batches keyed by fdetailid. updateList is
 * cleared before each later query so that every table writes only its own rows. All progress text
 * goes into the single UpgradeResult returned at the end.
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

import org.apache.commons.lang3.StringUtils;

public class UpgradeShareItemInOutAmountServiceImpl implements IUpgradeService {
    /**
     * Largest number of parameter rows sent in one executeBatch call. A table of 12,000 rows is
     * written as 5,000 and 5,000 inside the loop, then the remaining 2,000 after it.
     */
    private final static int MAX_SIZE = 5000;
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // A one-element array lets the anonymous handler assign the setting while the local itself
        // stays effectively final. If several config rows match, the last one read wins.
        String[] formulaType = {"1"};
        // 查询转出税额计算公式配置，未配置时按公式1处理
        DB.query(DBRoute.of("er"), "select t.fkey,t.fvalue from t_er_stdconfig t where t.fkey = 'transferouttax.formula'", new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    formulaType[0] = resultSet.getString("fvalue");
                }
                return null;
            }
        });
        // Shared by all five handlers, which as anonymous classes can only capture effectively
        // final locals. Each element is the parameter array of one UPDATE, in placeholder order.
        List<Object[]> updateList = new ArrayList<>();
        result.setEl("warning");
        result.setLog("开始对公报销单摊销明细分录转出金额历史数据升级");
        DB.query(DBRoute.of("er"), "select t.fdetailid,t.fapprovetax,t.ftaxamount,t.fdeductibletax from T_ER_PUBLICRESHAREDETAIL t ", new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                Long start = System.currentTimeMillis();
                // Every row is read into memory before any UPDATE is sent, so the batches run only
                // after the result set has been fully consumed.
                while (resultSet.next()) {
                    Long fdetailid = resultSet.getLong("fdetailid");
                    BigDecimal taxamount = resultSet.getBigDecimal("ftaxamount");
                    BigDecimal approvetax = resultSet.getBigDecimal("fapprovetax");
                    BigDecimal deductibletax = resultSet.getBigDecimal("fdeductibletax");
                    BigDecimal fiteminoutamount = BigDecimal.ZERO;
                    // Any setting other than "1" (case ignored) selects the approved-tax formula,
                    // and so does a null fvalue. Example: ftaxamount 100, fapprovetax 90 and
                    // fdeductibletax 30 give 70 under "1" and 60 otherwise.
                    if (StringUtils.equalsIgnoreCase(formulaType[0], "1")) {
                        // 税额 - 可抵扣税额
                        fiteminoutamount = taxamount.subtract(deductibletax);
                    } else {
                        // 核定税额 - 可抵扣税额
                        fiteminoutamount = approvetax.subtract(deductibletax);
                    }
                    // The order must match the SQL: the amount fills "set fiteminoutamount = ?"
                    // and the id fills "where fdetailid = ?".
                    updateList.add(new Object[]{fiteminoutamount, fdetailid});
                }
                // For an empty table only this log line is written. No UPDATE runs, and the early
                // return also skips the count and elapsed-time logs.
                if (updateList.isEmpty()) {
                    result.setLog("don't have updata T_ER_PUBLICRESHAREDETAIL bills");
                    return null;
                }
                // A chunk buffer reused across batches. The capacity is only the initial size; the
                // list grows to MAX_SIZE rows before each flush.
                List<Object[]> updateObjs = new ArrayList<>(1);
                for (Object[] objects : updateList) {
                    updateObjs.add(objects);
                    // Flushes once the chunk reaches MAX_SIZE. Clearing after executeBatch lets
                    // the same list collect the next chunk.
                    if (updateObjs.size() >= MAX_SIZE) {
                        DB.executeBatch(DBRoute.of("er"), "update T_ER_PUBLICRESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                        updateObjs.clear();
                    }
                }
                // Sends the partial chunk left over. It is skipped when the row count is an exact
                // multiple of MAX_SIZE, for example 10,000 rows.
                if (!updateObjs.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), "update T_ER_PUBLICRESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                }
                result.setLog("update T_ER_PUBLICRESHAREDETAIL fiteminoutamount" + updateList.size() + " record...");
                // Elapsed milliseconds, counted from when this handler began reading rows, so they
                // cover both reading and updating.
                result.setLog("对公报销单摊销明细分录未付转出金额数据升级完毕,升级时长为:" + (System.currentTimeMillis() - start));
                return null;
            }
        });
        result.setLog("开始费用报销单摊销明细分录转出金额历史数据升级");
        // The clear is required: without it, the previous table's rows would be resent against
        // this table's ids and counted in its log.
        updateList.clear();
        // Same read, compute and batch flow as the public reimbursement handler, applied to the
        // daily reimbursement share details.
        DB.query(DBRoute.of("er"), "select t.fdetailid,t.fapprovetax,t.ftaxamount,t.fdeductibletax from T_ER_DAILYRESHAREDETAIL t ", new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                Long start = System.currentTimeMillis();
                while (resultSet.next()) {
                    Long fdetailid = resultSet.getLong("fdetailid");
                    BigDecimal taxamount = resultSet.getBigDecimal("ftaxamount");
                    BigDecimal approvetax = resultSet.getBigDecimal("fapprovetax");
                    BigDecimal deductibletax = resultSet.getBigDecimal("fdeductibletax");
                    BigDecimal fiteminoutamount = BigDecimal.ZERO;
                    if (StringUtils.equalsIgnoreCase(formulaType[0], "1")) {
                        // 税额 - 可抵扣税额
                        fiteminoutamount = taxamount.subtract(deductibletax);
                    } else {
                        // 核定税额 - 可抵扣税额
                        fiteminoutamount = approvetax.subtract(deductibletax);
                    }
                    updateList.add(new Object[]{fiteminoutamount, fdetailid});
                }
                if (updateList.isEmpty()) {
                    result.setLog("don't have updata T_ER_DAILYRESHAREDETAIL bills");
                    return null;
                }
                List updateObjs = new ArrayList<>(1);
                for (Object[] objects : updateList) {
                    updateObjs.add(objects);
                    if (updateObjs.size() >= MAX_SIZE) {
                        DB.executeBatch(DBRoute.of("er"), "update T_ER_DAILYRESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                        updateObjs.clear();
                    }
                }
                if (!updateObjs.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), "update T_ER_DAILYRESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                }
                result.setLog("update T_ER_DAILYRESHAREDETAIL fiteminoutamount" + updateList.size() + " record...");
                result.setLog("费用报销单摊销明细分录转出金额历史数据升级完毕,升级时长为:" + (System.currentTimeMillis() - start));
                return null;
            }
        });
        result.setLog("开始差旅报销单摊销明细分录转出金额历史数据升级");
        updateList.clear();
        // Same flow again, applied to the trip reimbursement share details.
        DB.query(DBRoute.of("er"), "select t.fdetailid,t.fapprovetax,t.ftaxamount,t.fdeductibletax from T_ER_TRIPRESHAREDETAIL t ", new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                Long start = System.currentTimeMillis();
                while (resultSet.next()) {
                    Long fdetailid = resultSet.getLong("fdetailid");
                    BigDecimal taxamount = resultSet.getBigDecimal("ftaxamount");
                    BigDecimal approvetax = resultSet.getBigDecimal("fapprovetax");
                    BigDecimal deductibletax = resultSet.getBigDecimal("fdeductibletax");
                    BigDecimal fiteminoutamount = BigDecimal.ZERO;
                    if (StringUtils.equalsIgnoreCase(formulaType[0], "1")) {
                        // 税额 - 可抵扣税额
                        fiteminoutamount = taxamount.subtract(deductibletax);
                    } else {
                        // 核定税额 - 可抵扣税额
                        fiteminoutamount = approvetax.subtract(deductibletax);
                    }
                    updateList.add(new Object[]{fiteminoutamount, fdetailid});
                }
                if (updateList.isEmpty()) {
                    result.setLog("don't have updata T_ER_TRIPRESHAREDETAIL bills");
                    return null;
                }
                List updateObjs = new ArrayList<>(1);
                for (Object[] objects : updateList) {
                    updateObjs.add(objects);
                    if (updateObjs.size() >= MAX_SIZE) {
                        DB.executeBatch(DBRoute.of("er"), "update T_ER_TRIPRESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                        updateObjs.clear();
                    }
                }
                if (!updateObjs.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), "update T_ER_TRIPRESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                }
                result.setLog("update T_ER_TRIPRESHAREDETAIL fiteminoutamount" + updateList.size() + " record...");
                result.setLog("差旅报销单摊销明细分录转出金额历史数据升级完毕,升级时长为:" + (System.currentTimeMillis() - start));
                return null;
            }
        });
        result.setLog("开始费用分摊单摊销明细分录及待摊明细分录转出金额历史数据升级");
        updateList.clear();
        // Rows in this table carry two amounts, the current-period fthis* value and the total
        // value. Both are computed in the same pass and written by one UPDATE.
        DB.query(DBRoute.of("er"), "select t.fdetailid,t.fthisapprovetax,t.fthistax,t.fthisapporvetax,t.fapprovetax,t.ftaxamount,t.fdeductibletax from T_ER_EXPENSESHAREWAIT t ", new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                Long start = System.currentTimeMillis();
                while (resultSet.next()) {
                    Long fdetailid = resultSet.getLong("fdetailid");
                    BigDecimal thistaxamount = resultSet.getBigDecimal("fthistax");
                    BigDecimal thisapprovetax = resultSet.getBigDecimal("fthisapprovetax");
                    BigDecimal thisapporvetax = resultSet.getBigDecimal("fthisapporvetax");
                    BigDecimal fthisiteminoutamount = BigDecimal.ZERO;

                    BigDecimal taxamount = resultSet.getBigDecimal("ftaxamount");
                    BigDecimal approvetax = resultSet.getBigDecimal("fapprovetax");
                    BigDecimal deductibletax = resultSet.getBigDecimal("fdeductibletax");
                    BigDecimal fiteminoutamount = BigDecimal.ZERO;
                    // Under "1", the current amount is fthistax minus fthisapporvetax, and the
                    // total is ftaxamount minus fdeductibletax. Otherwise fthisapprovetax replaces
                    // fthistax and fapprovetax replaces ftaxamount. Example: fthistax 50 and
                    // fthisapporvetax 10 give 40.
                    if (StringUtils.equalsIgnoreCase(formulaType[0], "1")) {
                        // 按税额计算
                        fthisiteminoutamount = thistaxamount.subtract(thisapporvetax);
                        fiteminoutamount = taxamount.subtract(deductibletax);
                    } else {
                        // 按核定税额计算
                        fthisiteminoutamount = thisapprovetax.subtract(thisapporvetax);
                        fiteminoutamount = approvetax.subtract(deductibletax);
                    }
                    // Three values in SQL placeholder order: fiteminoutamount, then
                    // fthisiteminoutamount, then fdetailid.
                    updateList.add(new Object[]{fiteminoutamount, fthisiteminoutamount, fdetailid});
                }
                if (updateList.isEmpty()) {
                    result.setLog("don't have updata T_ER_EXPENSESHAREWAIT bills");
                    return null;
                }
                List updateObjs = new ArrayList<>(1);
                for (Object[] objects : updateList) {
                    updateObjs.add(objects);
                    if (updateObjs.size() >= MAX_SIZE) {
                        DB.executeBatch(DBRoute.of("er"), "update T_ER_EXPENSESHAREWAIT set fiteminoutamount = ?, fthisiteminoutamount = ?  where fdetailid = ?", updateObjs);
                        updateObjs.clear();
                    }
                }
                if (!updateObjs.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), "update T_ER_EXPENSESHAREWAIT set fiteminoutamount = ?, fthisiteminoutamount = ?  where fdetailid = ?", updateObjs);
                }
                result.setLog("update T_ER_EXPENSESHAREWAIT fiteminoutamount，fthisiteminoutamount" + updateList.size() + " record...");
                result.setLog("费用分摊单待摊明细分录转出金额历史数据升级完毕,升级时长为:" + (System.currentTimeMillis() - start));
                return null;
            }
        });
        // No separate start log is written for this table; the message logged before the previous
        // query names both share-document tables.
        updateList.clear();
        DB.query(DBRoute.of("er"), "select t.fdetailid,t.fapprovetax,t.ftaxamount,t.fdeductibletax from T_ER_EXPENSESHAREDETAIL t ", new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                Long start = System.currentTimeMillis();
                while (resultSet.next()) {
                    Long fdetailid = resultSet.getLong("fdetailid");
                    BigDecimal taxamount = resultSet.getBigDecimal("ftaxamount");
                    BigDecimal approvetax = resultSet.getBigDecimal("fapprovetax");
                    BigDecimal deductibletax = resultSet.getBigDecimal("fdeductibletax");
                    BigDecimal fiteminoutamount = BigDecimal.ZERO;
                    if (StringUtils.equalsIgnoreCase(formulaType[0], "1")) {
                        // 税额 - 可抵扣税额
                        fiteminoutamount = taxamount.subtract(deductibletax);
                    } else {
                        // 核定税额 - 可抵扣税额
                        fiteminoutamount = approvetax.subtract(deductibletax);
                    }
                    updateList.add(new Object[]{fiteminoutamount, fdetailid});
                }
                if (updateList.isEmpty()) {
                    result.setLog("don't have updata T_ER_EXPENSESHAREDETAIL bills");
                    return null;
                }
                List updateObjs = new ArrayList<>(1);
                for (Object[] objects : updateList) {
                    updateObjs.add(objects);
                    if (updateObjs.size() >= MAX_SIZE) {
                        DB.executeBatch(DBRoute.of("er"), "update T_ER_EXPENSESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                        updateObjs.clear();
                    }
                }
                if (!updateObjs.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), "update T_ER_EXPENSESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                }
                result.setLog("update T_ER_EXPENSESHAREDETAIL fiteminoutamount" + updateList.size() + " record...");
                result.setLog("费用分摊单摊销明细分录转出金额历史数据升级完毕,升级时长为:" + (System.currentTimeMillis() - start));
                return null;
            }
        });
        // Returned with the "warning" el value set at the start, whatever the row counts turned
        // out to be.
        return result;
    }
}
