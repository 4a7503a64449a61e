/*
 * Sample post-creation hook for expense entries that overwrites a text field in the data model
 * with a note embedding the field's previous value. A row index of -1 selects the overloads
 * without an index, so the model's current row is used. The trip variant writes "comment" at one
 * of three depths depending on which indexes are -1, and the expense-pool hook does nothing.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

public class AfterCreateExpenseItemEntryServiceImpl implements IAfterCreateExpenseItemEntryService {

    @Override
    public void afterCreateExpenseItemEntry(InvoiceContextProxy invoiceContext, IDataModel dataModel, ExpenseEntryBO expenseEntryBO, int rowIndex) {
        // -1 means no explicit row, so the model's focused row is read and written.
        if (rowIndex != -1) {
            Object val = dataModel.getValue("remark", rowIndex);
            dataModel.setValue("remark", "调用后置服务为费用明细remark字段赋值，原值为：《" + val + "》", rowIndex);
        } else {
            Object val = dataModel.getValue("remark");
            dataModel.setValue("remark", "调用后置服务为费用明细remark字段赋值，原值为：《" + val + "》");
        }
    }

    @Override
    public void afterCreateExpenseItemEntryForTrip(InvoiceContextProxy invoiceContext, IDataModel dataModel, DynamicObject tripEntryDO, ExpenseEntryBO expenseEntryBO, int tripRowIndex, int tripIndex) {
        if (tripRowIndex != -1) {
            // Both indexes given address a trip row inside a parent row; only the trip index given
            // addresses a top-level row.
            if (tripIndex != -1) {
                Object status = dataModel.getValue("comment", tripRowIndex, tripIndex);
                dataModel.setValue("comment", "调用后置服务为差旅明细comment字段赋值，旧值为：《" + status + "》", tripRowIndex, tripIndex);
            } else {
                Object status = dataModel.getValue("comment", tripRowIndex);
                dataModel.setValue("comment", "调用后置服务为差旅明细comment字段赋值，旧值为：《" + status + "》", tripRowIndex);
            }
        } else {
            Object status = dataModel.getValue("comment");
            dataModel.setValue("comment", "调用后置服务为差旅明细comment字段赋值，旧值为：《" + status + "》");
        }
    }

    @Override
    public void afterCreateExpenseItemEntryForExpensePool(InvoiceContextProxy invoiceContext, IDataModel dataModel, ExpenseEntryBO expenseEntryBO) {

    }
}
