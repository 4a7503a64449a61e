/*
 * Default pre-handling step whose execute is empty, so running it leaves the context and
 * configuration untouched.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.invoiceprehandleservice;

import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.common.model.invoice.QuickConfigBo;

public class DefaultInvoicePreHandleService extends AbstractInvoicePreHandleService {
    public DefaultInvoicePreHandleService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }

    @Override
    public void execute() {
    }
}
