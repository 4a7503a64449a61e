/*
 * Holds the parameters for an invoice cloud user-key request and builds them in one step.
 * buildUserKeyRequestParam reads the client credentials, tax number and company name from an
 * InvoiceCloudCfgBO and the user id from the current RequestContext. It adds a millisecond
 * timestamp, an MD5 sign and a random number. The remaining fields only have plain getters and
 * setters.
 */
package kd.fi.er.business.invoicecloud.request.bean;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;

import kd.bos.context.RequestContext;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.common.utils.MD5;

public class CommonUserKeyRequestParam implements Serializable {
    /**
     * One static SecureRandom is shared by every call of buildUserKeyRequestParam; it only
     * supplies the random field.
     */
    private final static Random rand = new SecureRandom();
    private static final long serialVersionUID = -4832090817954177858L;
    private String timestamp;
    private String client_id;
    private String tin;
    private String ghf_mc;
    private String eid;
    private String sign;
    /**
     * 报销单单据编号
     */
    private String billNumber;

    private String bxd_key;

    /**
     * 随机数
     */
    private String random;
    /**
     * 云票夹回调参数
     */
    private String ticketParam;

    private String billType;
    private String branch_id;

    private String invoiceSerialNos;


    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getTin() {
        return tin;
    }

    public void setTin(String tin) {
        this.tin = tin;
    }

    public String getGhf_mc() {
        return ghf_mc;
    }

    public void setGhf_mc(String ghf_mc) {
        this.ghf_mc = ghf_mc;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBxd_key() {
        return bxd_key;
    }

    public void setBxd_key(String bxd_key) {
        this.bxd_key = bxd_key;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBranch_id() {
        return branch_id;
    }

    public void setBranch_id(String branch_id) {
        this.branch_id = branch_id;
    }

    public void setInvoiceSerialNos(String invoiceSerialNos) {
        this.invoiceSerialNos = invoiceSerialNos;
    }

    public String getInvoiceSerialNos() {
        return invoiceSerialNos;
    }


    /**
     * Needs a RequestContext on the calling thread, because eid is taken from
     * RequestContext.get(). branch_id and invoiceSerialNos are not set here and stay null.
     */
    public static CommonUserKeyRequestParam buildUserKeyRequestParam(InvoiceCloudCfgBO config, String bxd_key, String billNo) {
        CommonUserKeyRequestParam param = new CommonUserKeyRequestParam();
        // The same timestamp string is stored in the timestamp field and hashed into the sign, so
        // both carry one value.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String client_id = config.getClientId();
        String client_secret = config.getClientSecret();
        String taxRegNum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        String userId = RequestContext.get().getUserId();
        // The parts are joined with no separator in the order id, secret, timestamp, and changing
        // that order changes the MD5 result. The secret goes only into the hash and into no field
        // of the object.
        String rawSign = client_id + client_secret + timestamp;

        param.setTimestamp(timestamp);
        param.setClient_id(client_id);
        param.setTin(taxRegNum);
        param.setGhf_mc(companyName);
        param.setEid(userId);
        param.setSign(MD5.md5crypt(rawSign));
        param.setBillNumber(billNo);
        // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, stored as a decimal string.
        param.setRandom(String.valueOf(rand.nextInt(Integer.MAX_VALUE)));
        param.setTicketParam(config.genTicketParam());
        param.setBxd_key(bxd_key);
        // billType is set to an empty string here, not left null.
        param.setBillType("");

        return param;
    }

}
