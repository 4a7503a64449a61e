/*
 * Result holder for one invoice check.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 查验发票的结果：是否通过、说明，通过时带上发票（流水号）。
 */
public class ValidateInvocieRespParam {

    /**
     * Primitive boolean, so a fresh instance reads as not passed until setPass(true) is called.
     */
    private boolean pass;//是否通过
    private String msg;//说明
    /**
     * Reference type with no default, so it stays null unless set.
     */
    private InvoiceVO invoiceVO;//查验通过的发票

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public InvoiceVO getInvoiceVO() {
        return invoiceVO;
    }

    public void setInvoiceVO(InvoiceVO invoiceVO) {
        this.invoiceVO = invoiceVO;
    }}
