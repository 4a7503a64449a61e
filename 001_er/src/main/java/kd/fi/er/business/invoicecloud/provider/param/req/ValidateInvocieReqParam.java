/*
 * Request holder for verifying one invoice. It carries the bill in two forms and both an
 * organization ID and a tax number, stores values only, and makes no choice among them.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * 查验发票的请求：按发票云组织取配置，没有组织时按税号。
 */
public class ValidateInvocieReqParam {

    /**
     * A String key, while realBillId holds the numeric bill ID as a boxed Long. Both are set
     * separately and either may be null.
     */
    private String billId;//发票云中的单据键
    private Long realBillId;//单据ID
    private String entityName;//单据标识
    /**
     * One serial number per request.
     */
    private String serialNo;//发票流水号
    private String taxRegNum;//税号
    private Long invoiceCompanyId;//发票云组织

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public Long getRealBillId() {
        return realBillId;
    }

    public void setRealBillId(Long realBillId) {
        this.realBillId = realBillId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public Long getInvoiceCompanyId() {
        return invoiceCompanyId;
    }

    public void setInvoiceCompanyId(Long invoiceCompanyId) {
        this.invoiceCompanyId = invoiceCompanyId;
    }}
