/*
 * Request holder for obtaining an event code. Client ID, signature, timestamp, event type and
 * ticket parameter sit at top level, with invoice and attachment serial numbers nested in Data.
 * Underscore names such as client_id and the getter getClient_id are kept as they are; changing
 * them would change the property name that bean tools derive.
 */
package kd.fi.er.business.invoicecloud.request.bean;

import java.util.List;

/**
 * 获取 event_code 的请求：用发票和附件流水号换取查看页面的事件码，以 JSON 发送。
 */
public class EventCodeReqBean {

    private String client_id;//客户端ID
    private String sign;//签名
    /**
     * Kept as a String, so its unit and format are whatever the builder puts in.
     */
    private String timestamp;//时间戳
    private String type;//事件类型
    private String ticketParam;//票据参数
    private Data data;//流水号

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * 发票流水号和附件流水号
     */
    public static class Data {
        private List<String> invoiceSerialNos;//发票流水号
        /**
         * certifacateSerialNos is used as named; renaming it changes the derived property.
         */
        private List<String> certifacateSerialNos;//附件流水号

        public List<String> getInvoiceSerialNos() {
            return invoiceSerialNos;
        }

        public void setInvoiceSerialNos(List<String> invoiceSerialNos) {
            this.invoiceSerialNos = invoiceSerialNos;
        }

        public List<String> getCertifacateSerialNos() {
            return certifacateSerialNos;
        }

        public void setCertifacateSerialNos(List<String> certifacateSerialNos) {
            this.certifacateSerialNos = certifacateSerialNos;
        }
    }
}
