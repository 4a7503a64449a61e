/*
 * Backfills the travel date on trip entry rows, and the date, expense item, cost company, cost
 * department and quota control department on detail rows, from the travel reimbursement bill that
 * holds them. The upgrade entry point queries every travel reimbursement bill id, loads full bills
 * in groups of BATCH_UPDATE_COUNT and hands each group to updateExpenseEntry. That method walks
 * bill, then trip entry, then detail entry, collects parameter rows, and writes them with one
 * batch UPDATE per table per group. Bills without a business date add no rows.
 */
package kd.fi.er.mservice.upgrade;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 差旅报销单 费用行及费用明细字段历史数据升级
 */
public class UpgradeTripReimExpenseFieldImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(UpgradeTripReimExpenseFieldImpl.class);

    /**
     * Number of bills loaded per pass; it bounds the bills in a group, not the parameter rows,
     * which grow with the entries of those bills.
     */
    private static final int BATCH_UPDATE_COUNT = 1000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        result.setLog("upgrade UpgradeTripReimExpenseFieldImpl");
        DynamicObjectCollection dailyReimBillIdDOs =  QueryServiceHelper.query("er_tripreimbursebill", "id", new QFilter[] {QFilter.of("1=?", 1)});
        // A null or empty result ends the upgrade here with a "no travel reimbursement bill" log
        // and no database writes.
        if(Objects.isNull(dailyReimBillIdDOs) || dailyReimBillIdDOs.size() <= 0){
            result.setLog(ResManager.loadKDString("无差旅报销单","UpgradeTripReimExpenseFieldImpl_0", "fi-er-mservice",new Object[0]));
            return result;
        }

        DynamicObjectCollection tripReimBillIds = QueryServiceHelper.query("er_tripreimbursebill", "id", new QFilter[] {QFilter.of("1=?", 1)});
        if(Objects.isNull(tripReimBillIds) || tripReimBillIds.size() < 1){
            result.setLog(ResManager.loadKDString("无差旅报销单","UpgradeTripReimExpenseFieldImpl_0", "fi-er-mservice",new Object[0]));
            return result;
        }

        // Steps through the id list in fixed windows: with 2,500 bills, i takes 0, 1000 and 2000,
        // and the last window holds the remaining 500.
        for (int i = 0; i < tripReimBillIds.size(); i += BATCH_UPDATE_COUNT) {
            // skip and limit cut the current window out of the query result and keep only the id
            // values, which load then turns into full bills with their entries.
            Object[] ids = tripReimBillIds.stream().skip(i).limit(BATCH_UPDATE_COUNT).map(entity -> entity.get("id")).toArray();
            // 加载差旅报销单
            DynamicObject[] tripReimBillDOs =  BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("er_tripreimbursebill"));

            updateExpenseEntry(tripReimBillDOs);
        }

        // The count reported is the number of bills queried, including any that were passed over
        // later for a missing business date.
        result.setLog(String.format("%1$s%2$s%3$s", ResManager.loadKDString("共升级", "UpgradeTripReimExpenseFieldImpl_1", "fi-er-mservice", new Object[0]),
                tripReimBillIds.size(), ResManager.loadKDString("条差旅报销单", "UpgradeTripReimExpenseFieldImpl_2", "fi-er-mservice", new Object[0])));

        return result;
    }

    /**
     * Builds parameter rows for the given bills and runs the batch updates; it is called once per
     * window, so each window is written before the next is loaded.
     */
    private void updateExpenseEntry(DynamicObject[] tripReimBillDOs){

        List<Object[]> headArgs = new LinkedList<Object[]>(); // 费用头
        List<Object[]> tripEntryArgs = new LinkedList<Object[]>(); // 费用行
        List<Object[]> entryArgs = new LinkedList<Object[]>(); // 费用明细

        for (DynamicObject tripReimBillDO : tripReimBillDOs){
            Date bizdate = tripReimBillDO.getDate("bizdate");

            // Without a business date there is nothing to copy, so the bill is logged by number
            // and none of its rows are touched.
            if (bizdate == null) {
                log.info("UpgradeTripReimExpenseFieldImpl,多费用-历史数据升级,当前单据申请日期为空," + tripReimBillDO.getString("billno"));
                continue;
            }

            headArgs.add(new Object[] {bizdate, tripReimBillDO.getPkValue()});

            // 行录入
            DynamicObjectCollection tripEntrys = tripReimBillDO.getDynamicObjectCollection("tripentry");
            if (tripEntrys == null || tripEntrys.size() < 1) {
                continue;
            }

            String billkind = tripReimBillDO.getString("billkind");

            DynamicObject costcompany = tripReimBillDO.getDynamicObject("costcompany");
            // A missing head reference becomes 0, and that 0 is what gets written to the detail
            // columns for it.
            Long costcompanyId = costcompany == null ? 0l : (Long) costcompany.getPkValue();
            DynamicObject costdept = tripReimBillDO.getDynamicObject("costdept");
            Long costdeptId = costdept == null ? 0l : (Long) costdept.getPkValue();
            DynamicObject headexpenseitem = tripReimBillDO.getDynamicObject("headexpenseitem");
            Long headexpenseitemId = headexpenseitem == null ? 0l : (Long) headexpenseitem.getPkValue();

            for (int i = 0; i < tripEntrys.size(); i ++) {
                DynamicObject tripEntry = tripEntrys.get(i);
                // Every trip entry gets the bill's date, even if it has no detail rows below it.
                tripEntryArgs.add(new Object[] {bizdate, tripEntry.getPkValue()});

                DynamicObject tripEntryCostcompany = tripEntry.getDynamicObject("entrycostcompany");
                Long tripEntryCostcompanyId = tripEntryCostcompany == null ? 0l : (Long) tripEntryCostcompany.getPkValue();
                DynamicObject tripEntryCostdept = tripEntry.getDynamicObject("entrycostdept");
                Long tripEntryCostdeptId = tripEntryCostdept == null ? 0l : (Long) tripEntryCostdept.getPkValue();
                DynamicObject tripEntryExpenseitem = tripEntry.getDynamicObject("tripexpenseitem");
                Long tripEntryExpenseitemId = tripEntryExpenseitem == null ? 0l : (Long) tripEntryExpenseitem.getPkValue();

                DynamicObjectCollection expenseEntryDOs = tripEntry.getDynamicObjectCollection("entryentity");
                if (expenseEntryDOs == null || expenseEntryDOs.size() < 1) {
                    continue;
                }
                for (int j = 0; j < expenseEntryDOs.size(); j ++) {
                    DynamicObject entry = expenseEntryDOs.get(j);

                    // 明细上取费用头部的费用承担主体、费用承担部门，费用项目
                    // 【定额发放部门=费用承担部门】
                    if ("1".equals(billkind)) {
                        entryArgs.add(new Object[] {bizdate, headexpenseitemId, costcompanyId, costdeptId, costdeptId, entry.getPkValue()});
                    }
                    // 明细上取费用行的费用承担主体、费用承担部门，费用项目
                    // 【定额发放部门=表头费用承担部门】
                    else {
                        // Otherwise the values come from the owning trip entry, but the quota
                        // control department still comes from the head, so a trip entry department
                        // 7 under head department 42 writes 7 and 42.
                        entryArgs.add(new Object[] {bizdate, tripEntryExpenseitemId, tripEntryCostcompanyId, tripEntryCostdeptId, costdeptId, entry.getPkValue()});
                    }
                }

            }
        }

        if (!headArgs.isEmpty()) {
        }

        if (!tripEntryArgs.isEmpty()) {
            // Each row is {date, entry id}, matching the two placeholders in order.
            DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_REIMBURSETRIPENTRY SET FTRIPHAPPENDATE = ? WHERE FENTRYID = ? ;", tripEntryArgs);
        }

        if (!entryArgs.isEmpty()) {
            // Row order {date, expense item, company, department, quota department, detail id}
            // must match the placeholder order here; reordering either side writes values into the
            // wrong columns.
            DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_REIMBURSEENTRY SET FTRAVELHAPPENDATE = ?, FTRAVELEXPENSEITEM = ?, FTRAVELCOSTCOMPANY = ?, FTRAVELCOSTDEPT = ?, FTRAVELQUOTACTLDEPT = ? WHERE FDETAILID = ? ;", entryArgs);
        }

    }
}
