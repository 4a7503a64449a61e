/*
 * Request holder for opening the desktop invoice edit page for a single invoice, identified by one
 * serial number rather than a list. It only stores values and checks none of them.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * PC 端打开发票云编辑发票页面的请求。
 */
public class EditInvoiceIframeReqParam {

    private String serialNo;//发票流水号
    private String taxRegNum;//税号
    private String ticketParam;//票据参数
    /**
     * Boxed Long, so null means unset, which is distinct from 0.
     */
    private Long orgId;//发票云组织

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

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }}
