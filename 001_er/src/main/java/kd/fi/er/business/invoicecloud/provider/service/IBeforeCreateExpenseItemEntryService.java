/*
 * Extension hooks invoked before an expense-detail row is created, covering the general, trip and
 * expense-pool cases. All methods are empty defaults, so overriding is optional. Compared with the
 * after-creation hooks, these receive a DataModelProxy instead of IDataModel and always take an
 * InvoiceContextProxy, with no deprecated overloads.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 该扩展类主要是为了方便在往申请单 / 报销单 / 费用申请单 / 对公付款单, 添加费用明细前使用该接口进行再次处理. , 目前只针对业务类型为 国内机票 / 火车票 / 汽车票 / 打车票处理
 * {@link kd.fi.er.business.invoicecloud.provider.entryprocessor.CreateTrainTicketExpenseEntryProcessor}
 * {@link kd.fi.er.business.invoicecloud.provider.entryprocessor.CreateTaxiTicketExpenseEntryProcessor}
 * {@link kd.fi.er.business.invoicecloud.provider.entryprocessor.CreateBusTicketExpenseEntryProcessor}
 * {@link kd.fi.er.business.invoicecloud.provider.entryprocessor.CreateFlightExpenseEntryProcessor}
 */
public interface IBeforeCreateExpenseItemEntryService {

    /**
     * Receives the same ExpenseEntryBO and rowIndex pairing as the after-hook, but through
     * DataModelProxy instead of IDataModel.
     */
    default void beforeCreateExpenseItemEntry(InvoiceContextProxy invoiceCtx, DataModelProxy model, ExpenseEntryBO expenseEntry, int rowIndex) {
    }

    /**
     * Trip variant that additionally receives invoiceInfo and parentRowIndex; it is empty unless
     * overridden.
     */
    default void beforeCreateExpenseItemEntryForTrip(InvoiceContextProxy invoiceCtx, DataModelProxy model, DynamicObject invoiceInfo, ExpenseEntryBO expenseEntry, int rowIndex, int parentRowIndex) {
    }

    /**
     * 费用来源于费用池时，添加费用明细前再处理
     * @param invoiceCtx
     * @param model
     * @param expenseEntry
     */
    default void beforeCreateExpenseItemEntryForExpensePool(InvoiceContextProxy invoiceCtx, DataModelProxy model, ExpenseEntryBO expenseEntry) {
    }

}
