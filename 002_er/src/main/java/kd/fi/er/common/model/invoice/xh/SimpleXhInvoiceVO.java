package kd.fi.er.common.model.invoice.xh;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * What the invoice collection page hands back after an import: the invoices chosen and the
 * attachments uploaded with them. Both lists start empty, so a reply without one of them reads as
 * "none".
 */
public class SimpleXhInvoiceVO {

    private List<InvoiceVO> invoiceData = new ArrayList<>();
    private List<AttachData> attachData = new ArrayList<>();

    public List<InvoiceVO> getInvoiceData() {
        return invoiceData;
    }

    /**
     * Passing null replaces the empty default, and the getter then returns null.
     */
    public void setInvoiceData(List<InvoiceVO> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public List<AttachData> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<AttachData> attachData) {
        this.attachData = attachData;
    }
}
