/*
 * Base for invoice services that only do business work on a shared InvoiceContext and hold no
 * child services, so add always throws UnsupportedOperationException.
 */
package kd.fi.er.business.invoicecloud.v2.service;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

public abstract class AbstractInvoiceService implements IInvoiceService {

    //非负责链节点仅纯业务处理，对象共享
    protected InvoiceContext invoiceContext;

    public AbstractInvoiceService(InvoiceContext invoiceContext){
        this.invoiceContext = invoiceContext;
    }


    @Override
    public void add(IInvoiceService invoiceService) {
        throw new UnsupportedOperationException();
    }
}
