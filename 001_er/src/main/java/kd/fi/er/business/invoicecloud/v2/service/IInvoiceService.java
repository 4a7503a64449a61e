/*
 * Step contract: process does the work, and add throws UnsupportedOperationException unless an
 * implementation overrides it to hold child steps.
 */
package kd.fi.er.business.invoicecloud.v2.service;

/**
 * 发票导入的一个处理步骤；组合步骤（InvoiceServiceComponent）可挂接子步骤，按挂接顺序执行。
 */
public interface IInvoiceService {

    /**
     * 执行本步骤，读写共享的 InvoiceContext
     */
    void process();

    /**
     * 挂接子步骤；非组合步骤不接受子步骤
     */
    default void add(IInvoiceService invoiceService) {
        throw new UnsupportedOperationException();
    }
}
