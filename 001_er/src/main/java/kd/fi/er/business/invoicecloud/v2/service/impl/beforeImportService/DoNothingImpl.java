/*
 * Usable wherever a BeforeImportInvoiceService is expected; its process leaves the shared context
 * untouched.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 空步骤：导入流程中不需要处理的环节（导入前、创建明细前后）用它占位。
 */
public class DoNothingImpl extends BeforeImportInvoiceService {

    public DoNothingImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {
    }
}
