/*
 * Carries the invoices picked in the invoice folder together with their attachments, with one
 * attachment list for each invoice cloud generation. It is a plain getter and setter bean, so
 * whoever builds it decides which attachment list is filled, and a list that is never set stays
 * null.
 */
package kd.fi.er.business.invoicecloud.transf.bo;

import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;

/**
 * 从发票夹选中的发票和附件，以 JSON 在页面间传递。
 */
public class SelectedInvoiceInfoBO {

    private List<InvoiceVO> invoiceVOs;//发票
    private List<InvoiceAttachmentVo> attachmentVOs;//附件（旧版发票云）
    private List<AttachData> attachData;//附件（新版发票云）

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }

    public List<InvoiceAttachmentVo> getAttachmentVOs() {
        return attachmentVOs;
    }

    public void setAttachmentVOs(List<InvoiceAttachmentVo> attachmentVOs) {
        this.attachmentVOs = attachmentVOs;
    }

    public List<AttachData> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<AttachData> attachData) {
        this.attachData = attachData;
    }}
