/*
 * Abstract base that adds nothing to AbstractInvoiceService beyond passing the shared context up;
 * concrete converters supply process.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

/**
 * 发票转换步骤：把上下文中的发票（InvoiceVO）转为发票分录数据（InvoiceEntryBO 及其明细）。
 */
public abstract class InvoiceVoToInvoiceBoServiceI extends AbstractInvoiceService {

    public InvoiceVoToInvoiceBoServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
}
