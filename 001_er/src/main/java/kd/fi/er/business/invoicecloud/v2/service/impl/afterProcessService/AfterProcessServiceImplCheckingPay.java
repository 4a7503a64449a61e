/*
 * Post-processing for the checking-pay layout. It only expands the invoice entry container when
 * the invoice entry has at least one row, and it does not refresh linkage flags.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.afterProcessService;

import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

public class AfterProcessServiceImplCheckingPay extends AfterProcessService {

    public AfterProcessServiceImplCheckingPay(IFormView view, InvoiceContext context) {
        super(view,context);
    }

    @Override
    public void afterProcess() {
        // 处理展开收起
        updateInvoiceContainerCollapse();

    }

    /**
     * 处理发票展开收起
     */
    public void updateInvoiceContainerCollapse() {
        // 有当前发票的需要展开
        int entryRowCount = this.view.getModel().getEntryRowCount("invoiceentry");
        AdvContainer invoiceAdvContainer = (AdvContainer) this.view.getControl("invoice_entry_container");
        // With zero rows the container is left as it is; this code never collapses it.
        if (entryRowCount > 0) {
            invoiceAdvContainer.setCollapse(false);
        }
    }
}
