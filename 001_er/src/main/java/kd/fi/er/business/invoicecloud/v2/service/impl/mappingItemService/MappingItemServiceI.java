/*
 * Abstract base holding only the shared context; concrete mapping steps implement process to
 * assign item ids to invoice item entries.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

/**
 * 映射步骤：为上下文中的每条发票明细确定费用项目（或差旅项目）。
 */
public abstract class MappingItemServiceI extends AbstractInvoiceService {

    public MappingItemServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
}
