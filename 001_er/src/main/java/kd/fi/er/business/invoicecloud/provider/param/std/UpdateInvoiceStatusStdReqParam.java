/*
 * Mutable request bean with no logic of its own. It holds fourteen String fields and one list of
 * AWSInvoiceData, each exposed through a plain getter/setter pair. There are no defaults,
 * validation or copying, so any field left unset stays null. The list is stored and returned by
 * reference.
 */
package kd.fi.er.business.invoicecloud.provider.param.std;

import java.util.List;

import kd.fi.er.business.invoicecloud.model.AWSInvoiceData;

/**
 * @Description 发票状态变化时标准请求参数
 */
public class UpdateInvoiceStatusStdReqParam {

    /**
     * Like every field here, this stays null until its setter is called; nothing in the class
     * requires it to be set.
     */
    private String billNumber;
    /**
     * Held as free text; the class checks no set of allowed status values.
     */
    private String invoiceStatus;
    /**
     * Passed through as an opaque string that nothing in this class parses or checks.
     */
    private String ticketParam;
    /**
     * ERP生成的ckey
     */
    private String bxd_key;
    /**
     * 创建人工号
     */
    private String creatorId;
    /**
     * 创建人姓名
     */
    private String creatorName;
    /**
     * 创建人手机号码
     */
    private String creatorPhone;
    /**
     * 创建人邮箱地址
     */
    private String creatorEmail;
    /**
     * 交易来源
     */
    private String resource;
    /**
     * The cover fields are set independently, so nothing here ensures that coverBase64 and
     * coverFileType are present together.
     */
    private String coverBase64;
    private String coverFileType;
    /**
     * 封面发票张数
     */
    private String coverNumber;

    /**
     * Opaque string with no format check; it is null unless set.
     */
    private String reimbursingId;

    /**
     * The setter keeps the caller's list reference without copying it, so later changes to that
     * list show up through the getter.
     */
    private List<AWSInvoiceData> invoiceData;

    /**
     * 附件FIDS，多个使用逗号拼接
     */
    private String attachmentFids;

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public List<AWSInvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<AWSInvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }

    public String getBxd_key() {
        return bxd_key;
    }

    public void setBxd_key(String bxd_key) {
        this.bxd_key = bxd_key;
    }

    public String getCoverBase64() {
        return coverBase64;
    }

    public void setCoverBase64(String coverBase64) {
        this.coverBase64 = coverBase64;
    }

    public String getCoverFileType() {
        return coverFileType;
    }

    public void setCoverFileType(String coverFileType) {
        this.coverFileType = coverFileType;
    }

    /**
     * The cover count is a String, not a number, so a reader must parse it and handle null or
     * non-numeric text itself.
     */
    public String getCoverNumber() {
        return coverNumber;
    }

    public void setCoverNumber(String coverNumber) {
        this.coverNumber = coverNumber;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorPhone() {
        return creatorPhone;
    }

    public void setCreatorPhone(String creatorPhone) {
        this.creatorPhone = creatorPhone;
    }

    public String getCreatorEmail() {
        return creatorEmail;
    }

    public void setCreatorEmail(String creatorEmail) {
        this.creatorEmail = creatorEmail;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getReimbursingId() {
        return reimbursingId;
    }

    public void setReimbursingId(String reimbursingId) {
        this.reimbursingId = reimbursingId;
    }

    /**
     * Returns the comma-joined value exactly as set; splitting it into separate ids is left to the
     * reader of this value.
     */
    public String getAttachmentFids() {
        return attachmentFids;
    }

    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }
}
