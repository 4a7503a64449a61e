/*
 * Writes back the offset amounts of the expense invoice pool through
 * InvoiceOffsetUtils.updateItemOffset, then refreshes the invoice/expense linkage flags from the
 * base class.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.afterProcessService;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.InvoiceOffsetUtils;

public class AfterProcessServiceOneExpenseImpl extends AfterProcessService {

    public AfterProcessServiceOneExpenseImpl(IFormView view, InvoiceContext context) {
        super(view, context);
    }

    @Override
    public void afterProcess() {
        //回写费用发票池抵用额度
        InvoiceOffsetUtils.updateItemOffset(view);

        // 费用与发票联动关系显现
        refreshLinkage(view);
    }

}
