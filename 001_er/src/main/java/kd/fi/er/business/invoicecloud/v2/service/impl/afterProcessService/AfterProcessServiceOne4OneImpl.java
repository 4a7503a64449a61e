/*
 * Post-processing for the one-for-one layout. It only refreshes the invoice/expense linkage flags
 * through the base class's refreshLinkage.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.afterProcessService;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

public class AfterProcessServiceOne4OneImpl extends AfterProcessService{

    public AfterProcessServiceOne4OneImpl(IFormView view, InvoiceContext context) {
        super(view, context);
    }

    @Override
    public void afterProcess() {
        // 费用与发票联动关系显现
        refreshLinkage(this.view);
    }

}
