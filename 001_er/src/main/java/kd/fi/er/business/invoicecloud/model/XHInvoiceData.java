/*
 * Getter and setter holder for an invoice's serial number, deduction flag, deduction and output
 * amounts, remark and source. It has no logic or validation, so each value is stored exactly as
 * the caller sets it.
 */
package kd.fi.er.business.invoicecloud.model;

import java.math.BigDecimal;

public class XHInvoiceData {

    private String serialNo;
    /**
     * deductionFlag is a free String with no allowed values enforced here. AWSInvoiceData, by
     * contrast, keeps a boolean and serializes it as "1" or "0".
     */
    private String deductionFlag;
    /**
     * The amounts are BigDecimal with no scale or sign checks, and null means unset.
     */
    private BigDecimal deductionTaxAmount;
    private BigDecimal outputAmount;
    private String remark;
    private String invoiceResource;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public BigDecimal getDeductionTaxAmount() {
        return deductionTaxAmount;
    }

    public void setDeductionTaxAmount(BigDecimal deductionTaxAmount) {
        this.deductionTaxAmount = deductionTaxAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public BigDecimal getOutputAmount() {
        return outputAmount;
    }

    public void setOutputAmount(BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }

    public String getInvoiceResource() {
        return invoiceResource;
    }

    public void setInvoiceResource(String invoiceResource) {
        this.invoiceResource = invoiceResource;
    }
}
