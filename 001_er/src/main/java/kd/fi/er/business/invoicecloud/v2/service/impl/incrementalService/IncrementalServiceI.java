/*
 * Abstract merge step whose model, trip-item flag and invoice currency are set through setters
 * after construction rather than through the constructor. Until they are set, model is null,
 * tripItem is false (expense items) and invoiceCurrencyId is 0.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

/**
 * 增量导入步骤：把新导入发票生成的费用明细合并到单据上已有的费用或行程明细中。
 */
public abstract class IncrementalServiceI extends AbstractInvoiceService {

    private IDataModel model;
    /**
     * 是否行程明细，默认为费用明细
     */
    private boolean tripItem;
    /**
     * 票面金额币种
     */
    private long invoiceCurrencyId;

    public IncrementalServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public boolean isTripItem() {
        return tripItem;
    }

    public void setTripItem(boolean tripItem) {
        this.tripItem = tripItem;
    }

    public long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }
}
