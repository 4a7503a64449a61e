/*
 * Request holder for opening the desktop unbind page for a bill's invoices. It shares its five
 * fields with the show-page holders and stores them without checks.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.util.List;

/**
 * PC 端打开发票云解绑发票页面的请求。
 */
public class InvoiceUnbindUrlReqParam {

    private String billId;//发票云中的单据键
    private String billNumber;//单据编号
    private String taxRegNum;//税号
    /**
     * Stored as passed. An empty or null list is accepted here, so any check for at least one
     * invoice belongs to the caller.
     */
    private List<String> serialNos;//发票流水号
    private Long orgId;//发票云组织

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }}
