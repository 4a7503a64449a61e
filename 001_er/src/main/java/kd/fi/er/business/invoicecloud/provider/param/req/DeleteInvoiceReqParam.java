/*
 * Mutable request holder for unlinking a bill from its invoices. Callers fill it through setters
 * and read it back through getters, with no validation, defaults or derived values, so each field
 * stays null until it is set.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * 删除单据与发票关联的请求：单据（发票云中的单据键）、发票云组织及发起的单据操作。
 */
public class DeleteInvoiceReqParam {

    private String billId;//发票云中的单据键
    private String taxRegNum;//税号
    private Long orgId;//发票云组织
    /**
     * Same operation-info type that UpdateInvoiceStatusReqParam carries.
     */
    private BillOperationInfo billOperationInfo;//单据操作信息

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BillOperationInfo getBillOperationInfo() {
        return billOperationInfo;
    }

    public void setBillOperationInfo(BillOperationInfo billOperationInfo) {
        this.billOperationInfo = billOperationInfo;
    }}
