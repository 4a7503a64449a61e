/*
 * Holds shared settings for invoice-merging services built on AbstractInvoiceService: the data
 * model, whether to import the non-deductible tax amount (true by default) and whether to use the
 * expense date. It also finds the earliest invoice date among a group of merged invoice lines.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.util.Date;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

public abstract class MergeInvoiceService extends AbstractInvoiceService {

    private boolean isImportNonDeductionTaxAmount = true;

    private IDataModel model;
    private boolean useExpenseDate;

    public MergeInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    public boolean isImportNonDeductionTaxAmount() {
        return isImportNonDeductionTaxAmount;
    }

    public void setImportNonDeductionTaxAmount(boolean isImportNonDeductionTaxAmount) {
        this.isImportNonDeductionTaxAmount = isImportNonDeductionTaxAmount;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public boolean getUseExpenseDate() {
        return useExpenseDate;
    }

    public void setUseExpenseDate(boolean useExpenseDate) {
        this.useExpenseDate = useExpenseDate;
    }

    /**
     * 获取最早的发票日期
     */
    protected Date getEarliestDate(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        // The result starts as the first line's date and keeps the smallest non-null date seen.
        Date
                invoiceDate = null;
        if (!groupedInvoiceItemEntryBOs.isEmpty()) {
            invoiceDate = groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceDate();
            for (InvoiceItemEntryBO invoiceItemEntryBO : groupedInvoiceItemEntryBOs) {
                Date invoiceDateTemp = invoiceItemEntryBO.getInvoiceEntryBO().getInvoiceDate();
                // A null starting date is replaced by the next line's date, whether or not that
                // date is null.
                if (invoiceDate == null) {
                    invoiceDate = invoiceDateTemp;
                    continue;
                }
                // Lines without an invoice date never replace a found one, so for dates [null, day
                // 5, day 2] the result is day 2.
                if (invoiceDateTemp != null && invoiceDateTemp.compareTo(invoiceDate) < 0) {
                    invoiceDate = invoiceDateTemp;
                }
            }
        }
        // An empty list, or one where every date is null, yields the current time, so callers
        // never receive null.
        if (invoiceDate == null) {
            invoiceDate = new Date();
        }
        return invoiceDate;
    }

}
