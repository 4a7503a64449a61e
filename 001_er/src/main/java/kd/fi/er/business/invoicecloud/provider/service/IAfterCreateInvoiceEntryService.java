package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 扩展服务：导入发票时，单据新增一行发票分录或发票明细分录后再处理。实现类在发票云服务商配置中登记；
 * 两个方法都是空的默认实现，只需覆盖用到的一个。
 */
public interface IAfterCreateInvoiceEntryService {

    /**
     * 新增发票分录行后
     */
    default void afterInvoiceHeadEntry(IDataModel model, InvoiceEntryBO invoiceEntryBO) {
    }

    /**
     * 新增发票明细分录行后，行号见 invoiceItemEntryBO.getRowIndex()
     */
    default void afterInvoiceItemEntry(IDataModel model, InvoiceItemEntryBO invoiceItemEntryBO) {
    }
}
