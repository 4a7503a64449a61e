/*
 * Prepares imported rows of three expense bill kinds before the batch import saves them. For each
 * row, save picks a handler by the row's entity name. It then runs head, expense-entry and
 * account-entry handling in that order through the shared iterator, so a handler can remove a
 * failed row in place. The rows that remain then go to the parent save.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import java.util.Iterator;
import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.er.common.FormConstants;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl.ErDailyApplyBillImportHandle;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl.PubReimburseBillImportHandle;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl.ReimburseBillImportHandle;

/**
 * 日常报销单、日常申请单、对公报销单引入插件，按引入的单据取对应的引入数据处理类
 */
public class ErBillImportDataPlugin extends BatchImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            ErBillImportDataHandle importHandle = getHandle(next.getEntityMapping().getEntityType().getName());
            // A rejected row is already removed, so each step runs only when the one before passed.
            if (importHandle.handleHeadData(next, iterator, logger)
                    && importHandle.handleExpenseEntry(next, iterator, logger)) {
                // Its result is not needed, because a failing handler has already removed the row.
                importHandle.handleAccountEntry(next, iterator, logger);
            }
        }
        // rowdatas now holds only the rows that no handler removed.
        return super.save(rowdatas, logger);
    }

    /**
     * A new handler is created for each row. Any entity other than the daily apply bill or the
     * public reimbursement bill falls back to the reimbursement handler.
     */
    private ErBillImportDataHandle getHandle(String entityName) {
        if (FormConstants.ER_DAILYAPPLYBILL.equals(entityName)) {
            return new ErDailyApplyBillImportHandle();
        }
        if (FormConstants.ER_PUBLICREIMBURSEBILL.equals(entityName)) {
            return new PubReimburseBillImportHandle();
        }
        return new ReimburseBillImportHandle();
    }
}
