/*
 * Request holder for opening the import page on desktop or mobile. It carries both an organization
 * ID and a tax number and leaves the choice between them to its readers; an unset invoiceCompanyId
 * stays null.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * PC/移动端打开发票云导入发票页面的请求：按发票云组织取配置，没有组织时按税号。
 */
public class ImportInvoiceIframeUrlReqParam {

    private String billId;//发票云中的单据键
    private String entityName;//单据标识
    private String taxRegNum;//税号
    private Long invoiceCompanyId;//发票云组织
    /**
     * A single serial number, unlike the list kept by the show and unbind holders.
     */
    private String serialNo;//发票流水号
    /**
     * Free-form String; no set of allowed modes is enforced here.
     */
    private String optMode;//操作模式

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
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
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getOptMode() {
        return optMode;
    }

    public void setOptMode(String optMode) {
        this.optMode = optMode;
    }}
