/*
 * Request holder for opening the mobile import page. It keeps both a company ID and a tax number
 * and does not itself choose between them; an unset companyId stays null.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * 移动端打开发票云导入发票页面的请求：按公司取发票云配置，没有公司时按税号。
 */
public class H5ImportInvoiceIframReqParam {

    private String billId;//发票云中的单据键
    private String taxRegNum;//税号
    private Long companyId;//发票云组织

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

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }}
