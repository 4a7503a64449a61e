/*
 * Extension hooks invoked after an expense-detail row has been added. Every method is an empty
 * default, so an implementer overrides only what it needs. Each hook exists both as a deprecated
 * overload without InvoiceContextProxy and as a newer overload taking it. The newer defaults do
 * not delegate to the deprecated ones.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 该扩展类主要是为了方便在往申请单 / 报销单 / 费用申请单 / 对公付款单, 添加费用明细后使用该接口进行再次处理. , 目前只针对业务类型为 国内机票 / 火车票 / 汽车票 / 打车票处理
 * {@link kd.fi.er.business.invoicecloud.provider.entryprocessor.CreateTrainTicketExpenseEntryProcessor}
 * {@link kd.fi.er.business.invoicecloud.provider.entryprocessor.CreateTaxiTicketExpenseEntryProcessor}
 * {@link kd.fi.er.business.invoicecloud.provider.entryprocessor.CreateBusTicketExpenseEntryProcessor}
 * {@link kd.fi.er.business.invoicecloud.provider.entryprocessor.CreateFlightExpenseEntryProcessor}
 */

public interface IAfterCreateExpenseItemEntryService {

    /**
     * Deprecated overload that lacks the invoice context. Its newer counterpart below does not
     * call it, so logic placed only here runs only when a caller invokes this overload directly.
     */
    @Deprecated
    default void afterCreateExpenseItemEntry(IDataModel model, ExpenseEntryBO expenseEntry, int rowIndex) {
    }

    default void afterCreateExpenseItemEntry(InvoiceContextProxy invoiceCtx, IDataModel model, ExpenseEntryBO expenseEntry, int rowIndex) {
    }

    @Deprecated
    default void afterCreateExpenseItemEntryForTrip(IDataModel model, DynamicObject invoiceInfo, ExpenseEntryBO expenseEntry, int rowIndex, int parentRowIndex) {
    }

    /**
     * Trip variant that also receives invoiceInfo and a parentRowIndex alongside rowIndex; like
     * the rest, it does nothing unless overridden.
     */
    default void afterCreateExpenseItemEntryForTrip(InvoiceContextProxy invoiceCtx, IDataModel model, DynamicObject invoiceInfo, ExpenseEntryBO expenseEntry, int rowIndex, int parentRowIndex) {
    }

    /**
     * 费用来源于费用池时，添加费用明细后再处理
     * @param model
     * @param expenseEntry
     */
    @Deprecated
    default void afterCreateExpenseItemEntryForExpensePool(IDataModel model, ExpenseEntryBO expenseEntry) {
    }

    /**
     * 费用来源于费用池时，添加费用明细后再处理
     * @param invoiceCtx
     * @param model
     * @param expenseEntry
     */
    default void afterCreateExpenseItemEntryForExpensePool(InvoiceContextProxy invoiceCtx, IDataModel model, ExpenseEntryBO expenseEntry) {
    }

}
