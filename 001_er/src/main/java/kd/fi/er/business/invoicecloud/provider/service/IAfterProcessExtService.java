/*
 * Single callback that extensions implement to adjust the imported invoice list through the form
 * view and invoice context.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 *点导入后交互后调用这个方法对发票列表进行处理,分摊背景表单点确定后不会再调用此接口
 */
public interface IAfterProcessExtService {
    void afterProcess(IFormView formView, InvoiceContext invoiceContext);
}
