/*
 * Holds a reply from the invoice check as a plain bean whose fields are filled through setters and
 * read through getters, with no checks or conversion. The nested Data carries only the invoice
 * serial number, and getData returns null until setData is called.
 */
package kd.fi.er.business.invoicecloud.request.bean;

/**
 * 查验发票的回复：errcode 为 "0000" 表示通过，data 为查验的发票；"1300" 且 responseCode 为 403 表示 token 失效。
 */
public class ValidateInvoiceRespParam {

    private String errcode;//错误码
    private String description;//说明
    /**
     * A primitive int, so an unset response code reads as 0 rather than null.
     */
    private int responseCode;//响应码
    private Data data;//查验的发票

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * 查验的发票
     */
    public static class Data {
        private String serialNo;//发票流水号

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }
    }
}
