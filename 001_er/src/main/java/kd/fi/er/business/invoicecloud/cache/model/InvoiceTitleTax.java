/*
 * Pairs a company title with its taxpayer registration number. ErCacheUtils builds one from the
 * configuration's firmname and taxregnum, and InvoiceCloudCfgBO.toString prints it through this
 * toString.
 */
package kd.fi.er.business.invoicecloud.cache.model;

public class InvoiceTitleTax {
    private String firmName;

    private String taxRegNum;

    /**
     * Stores both values without checks, so either may be null.
     */
    public InvoiceTitleTax(String firmName, String taxRegNum) {
        this.firmName = firmName;
        this.taxRegNum = taxRegNum;
    }

    public String getFirmName() {
        return firmName;
    }

    public void setFirmName(String firmName) {
        this.firmName = firmName;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    @Override
    public String toString() {
        return "InvoiceTitleTax{" +
                "firmName='" + firmName + '\'' +
                ", taxRegNum='" + taxRegNum + '\'' +
                '}';
    }
}
