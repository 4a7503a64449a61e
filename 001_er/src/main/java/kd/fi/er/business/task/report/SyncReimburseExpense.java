package kd.fi.er.business.task.report;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>费用明细数据同步的状态.</p>
 */
public class SyncReimburseExpense {

    private SyncReimburseExpense() {
    }

    /**
     * Whether a sync of the expense detail data is running: a bill type's status row stays "A"
     * from the start of its sync until it ends (see AbstrackSyncData).
     *
     * @return true while any bill type is being synced
     */
    public static boolean existSyncTask() {
        // Any status row still at "A" counts, whatever its bill type; a finished sync must leave
        // its row in another status, or this stays true.
        return QueryServiceHelper.exists(AbstrackSyncData.ER_EXPENSEDATA_SYNC_TIME,
                new QFilter[]{new QFilter("billstatus", "=", "A")});
    }
}
