/*
 * Sample pre-creation hook that changes the expense entry business object before the entry is
 * built, not the data model. Each variant writes a remark embedding the model's current value:
 * "remark" at the row index, or "comment" at the trip row within the parent row. The expense-pool
 * hook does nothing.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateExpenseItemEntryService;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

public class BeforeCreateExpenseItemEntryServiceImpl implements IBeforeCreateExpenseItemEntryService {

    @Override
    public void beforeCreateExpenseItemEntry(InvoiceContextProxy context, DataModelProxy dataModel, ExpenseEntryBO expenseEntryBO, int rowIndex) {
        //以下示例为业务方对费用明细中的摘要字段进行赋值
        expenseEntryBO.setRemark("调用前置服务为remark字段赋值，该明细remark旧值为：《" + dataModel.getValue("remark", rowIndex) + "》");
    }

    @Override
    public void beforeCreateExpenseItemEntryForTrip(InvoiceContextProxy context, DataModelProxy dataModel, DynamicObject tripEntryDO, ExpenseEntryBO expenseEntryBO, int tripRowIndex, int parentIndex) {
        //以下示例为业务方对费用明细中的摘要字段进行赋值
        expenseEntryBO.setRemark("调用前置服务为comment字段赋值，该明细comment旧值为：《" + dataModel.getValue("comment", tripRowIndex, parentIndex) + "》");
    }

    /**
     * Left empty, so expense-pool entries are created unchanged.
     */
    @Override
    public void beforeCreateExpenseItemEntryForExpensePool(InvoiceContextProxy context, DataModelProxy dataModel, ExpenseEntryBO expenseEntryBO) {

    }
}
