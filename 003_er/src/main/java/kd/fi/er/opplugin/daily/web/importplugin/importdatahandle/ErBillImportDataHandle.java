/*
 * Defines the three import steps that each bill kind's handler implements. Each step returns
 * whether the row may go on, and a shared fail method logs the current row and drops it.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle;

import java.util.Iterator;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 单据引入数据处理接口，每种单据类别一个实现类
 */
public interface ErBillImportDataHandle {
    /**
     * 处理单据头数据，处理失败时该行已从引入数据中移除
     */
    boolean handleHeadData(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger);

    /**
     * 处理费用明细分录数据
     */
    boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger);

    /**
     * 处理收款信息分录数据
     */
    boolean handleAccountEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger);

    /**
     * 记录失败信息，并将当前行从引入数据中移除
     */
    default void fail(int rowIndex, Iterator<ImportBillData> iterator, ImportLogger logger, String msg) {
        // iterator.remove must follow the next() that returned this row, and it throws
        // IllegalStateException if it is called twice for one row, so fail may run at most once
        // per row.
        logger.log(rowIndex, msg);
        logger.fail();
        iterator.remove();
    }
}
