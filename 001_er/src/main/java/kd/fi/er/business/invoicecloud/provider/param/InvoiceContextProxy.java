/*
 * Wraps an InvoiceContext and returns its invoice, expense entry and invoice entry data through
 * ObjectUtils.clone rather than handing out the context's own objects.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import java.util.List;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang.ObjectUtils;

/**
 * InvoiceContext代理对象
 *
 * InvoiceContext -> InvoiceContextProxy
 *
 *
 */
public class InvoiceContextProxy {

    private InvoiceContext invoiceContext;

    public InvoiceContextProxy(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    /*
     * 返回发票数据的副本
     */
    public List<InvoiceVO> getInvoiceVos() {
        return (List<InvoiceVO>) ObjectUtils.clone(invoiceContext.getInvoiceVOs());
    }


    public List<ExpenseEntryBO> getExpenseEntryBOs() {
        // Only the element at index 0 of getExpenseEntryBOs is cloned, and it is then cast to a
        // list of ExpenseEntryBO.
        return (List<ExpenseEntryBO>) ObjectUtils.clone(invoiceContext.getExpenseEntryBOs().get(0));
    }

    public List<InvoiceEntryBO> get() {
        // Clones the context's invoice entry list the same way getInvoiceVos clones the invoice
        // list.
        return (List<InvoiceEntryBO>) ObjectUtils.clone(invoiceContext.getInvoiceEntryBOs());
    }
}
