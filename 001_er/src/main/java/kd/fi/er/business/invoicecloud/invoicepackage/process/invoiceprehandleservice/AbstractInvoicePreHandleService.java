/*
 * Base for the invoice pre-handling step. It adds no behaviour of its own and leaves execute to
 * subclasses, which share the context and configuration.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.invoiceprehandleservice;

import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.business.invoicecloud.invoicepackage.process.AbstractProcessService;
import kd.fi.er.common.model.invoice.QuickConfigBo;

public abstract class AbstractInvoicePreHandleService extends AbstractProcessService {
    public AbstractInvoicePreHandleService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }
}
