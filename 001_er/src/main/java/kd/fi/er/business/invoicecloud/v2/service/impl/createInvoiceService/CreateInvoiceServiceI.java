/*
 * Base for the invoice creation services. It passes the invoice context to the parent service and
 * offers a hook that clears the cached invoice relations. Its header and item row writers do
 * nothing until a subclass overrides them.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

public abstract class CreateInvoiceServiceI extends AbstractInvoiceService {
	public CreateInvoiceServiceI(InvoiceContext invoiceContext) {
		super(invoiceContext);
	}
	
	protected void initRelation() {
		// 清除关联关系缓存
		InvoiceUtils.clearCacheRelation();
	}
	
	protected void createInvoiceHeadEntry(InvoiceEntryBO invoiceEntryBO, int rowIndex) {

	}
	
	protected void createInvoiceItemEntry(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {

	}
}
