/*
 * Abstract base for steps that run before invoices are imported into a bill. The invoice context
 * is held through AbstractInvoiceService.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

public abstract class BeforeImportInvoiceService extends AbstractInvoiceService{
    /**
     * The constructor leaves this unset, so subclasses that need the view must assign it.
     */
    protected IFormView view;

    public BeforeImportInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

}
