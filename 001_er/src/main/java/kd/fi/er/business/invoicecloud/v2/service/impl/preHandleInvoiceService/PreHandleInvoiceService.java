/*
 * Abstract base that only passes the shared context to AbstractInvoiceService; concrete
 * pre-handlers implement process to adjust the context's invoices.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

/**
 * 发票预处理步骤：在发票转为分录数据前修整发票云返回的发票（类型、日期、明细等）。
 */
public abstract class PreHandleInvoiceService extends AbstractInvoiceService {

    public PreHandleInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
}
