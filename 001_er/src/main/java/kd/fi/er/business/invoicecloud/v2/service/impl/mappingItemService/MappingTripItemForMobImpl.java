/*
 * Assigns one item id, taken from the selected row's expenseitem, to every invoice item entry in
 * the context, and marks each entry as TRIP_ITEM. The id is read once before the loop. A null
 * selected row, or a row with no expenseitem, gives 0.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;

/**
 * 移动端向选中的行程明细导入发票：发票明细都归到选中行的差旅项目，选中行没有差旅项目时为 0（未映射）。
 */
public class MappingTripItemForMobImpl extends MappingItemServiceI {

    private final DynamicObject selectedItem;

    public MappingTripItemForMobImpl(InvoiceContext invoiceContext, DynamicObject selectedItem) {
        super(invoiceContext);
        this.selectedItem = selectedItem;
    }

    @Override
    public void process() {
        DynamicObject tripItem = selectedItem == null ? null : selectedItem.getDynamicObject("expenseitem");
        Long tripItemId = tripItem == null ? 0L : (Long) tripItem.getPkValue();
        for (InvoiceItemEntryBO invoiceItemEntryBO : invoiceContext.getInvoiceItemEntryBOs()) {
            invoiceItemEntryBO.setExpenseItemId(tripItemId);
            // The entry is marked TRIP_ITEM even when the id is 0.
            invoiceItemEntryBO.setItemEnum(ItemEnum.TRIP_ITEM);
        }
    }
}
