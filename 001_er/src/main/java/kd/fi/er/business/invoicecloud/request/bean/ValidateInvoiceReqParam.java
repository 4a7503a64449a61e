/*
 * Request holder for verifying one invoice with the invoice service. It carries the client ID, the
 * buyer name and tax number to check against, the bill key, one serial number and a ticket
 * parameter, all as Strings.
 */
package kd.fi.er.business.invoicecloud.request.bean;

/**
 * 查验发票的请求，以 JSON 发送。
 */
public class ValidateInvoiceReqParam {

    private String clientId;//客户端ID
    /**
     * Set separately from checkBuyerTaxNo; nothing here requires both or either.
     */
    private String checkBuyerName;//校验的购买方名称
    private String checkBuyerTaxNo;//校验的购买方税号
    /**
     * Holds the same kind of String bill key as billId in ValidateInvocieReqParam.
     */
    private String expenseId;//发票云中的单据键
    private String serialNo;//发票流水号
    private String ticketParam;//票据参数

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCheckBuyerName() {
        return checkBuyerName;
    }

    public void setCheckBuyerName(String checkBuyerName) {
        this.checkBuyerName = checkBuyerName;
    }

    public String getCheckBuyerTaxNo() {
        return checkBuyerTaxNo;
    }

    public void setCheckBuyerTaxNo(String checkBuyerTaxNo) {
        this.checkBuyerTaxNo = checkBuyerTaxNo;
    }

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }}
