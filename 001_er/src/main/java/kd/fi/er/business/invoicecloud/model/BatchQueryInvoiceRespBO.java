/*
 * The outcome of one batch in a batched invoice-detail query: the invoices found, or the exception
 * raised while querying. Both start null, and nothing here stops both from being set.
 */
package kd.fi.er.business.invoicecloud.model;

import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 分批查询发票详情中一批的结果：查到的发票，或查询时的异常。
 */
public class BatchQueryInvoiceRespBO {

    private List<InvoiceVO> invoiceVOs;//发票
    private Exception exception;//查询异常

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }}
