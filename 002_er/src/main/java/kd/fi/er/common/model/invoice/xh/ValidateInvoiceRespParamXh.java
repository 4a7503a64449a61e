package kd.fi.er.common.model.invoice.xh;

import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * Reply of the invoice service to a check: errcode "0000" means the invoice passed, and data holds
 * the invoices checked.
 */
public class ValidateInvoiceRespParamXh {

    /**
     * Compare errcode with "0000" as a string. data has no default, so it is null when the reply
     * omits it.
     */
    private String errcode;
    private String description;
    private List<InvoiceVO> data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<InvoiceVO> getData() {
        return data;
    }

    public void setData(List<InvoiceVO> data) {
        this.data = data;
    }
}
