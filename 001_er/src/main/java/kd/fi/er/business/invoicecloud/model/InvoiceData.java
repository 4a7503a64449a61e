/*
 * Getter and setter holder for an invoice's offset flag, its amounts and its descriptive strings.
 * It has no logic or validation of its own.
 */
package kd.fi.er.business.invoicecloud.model;

import java.math.BigDecimal;

public class InvoiceData {

    /**
     * isOffset is a boxed Boolean, so it can be null as well as true or false. Callers that unbox
     * it must handle the unset case.
     */
    private Boolean isOffset;
    /**
     * The BigDecimal amounts have no scale or sign checks here, so any value a caller sets is
     * stored as given, null included.
     */
    private BigDecimal offsetAmount;
    private BigDecimal outAount;
    private String inOutReson;
    private String serialNo;
    private String invoiceFrom;

    public Boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(Boolean isOffset) {
        this.isOffset = isOffset;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public String getInOutReson() {
        return inOutReson;
    }

    public void setInOutReson(String inOutReson) {
        this.inOutReson = inOutReson;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public BigDecimal getOutAount() {
        return outAount;
    }

    public void setOutAount(BigDecimal outAount) {
        this.outAount = outAount;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }
}
