/*
 * Request holder for moving a bill's invoices to a new reimbursement status. It groups bill
 * identity, target status, invoices, creator details, a cover image, attachments and operation
 * info in one object. Each field has a plain getter and setter with no checks or derived values,
 * so consistency between fields is up to whoever builds it. List and object values are stored by
 * reference, not copied.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.util.List;

import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.model.AWSInvoiceData;

/**
 * 更新发票报销状态的请求（标准产品参数），由单据的发票数据组装。
 */
public class UpdateInvoiceStatusReqParam {

    /**
     * A String key, distinct from reimbursingId and billNumber. The three are set independently,
     * and nothing here keeps them in step.
     */
    private String billId;//发票云中的单据键
    private String billNumber;//单据编号
    /**
     * Typed as InvoiceStatusEnum, so only that enum's constants or null can be set.
     */
    private InvoiceStatusEnum invoiceStatus;//目标状态
    /**
     * Nothing ties this list to invoiceData; a serial number in one need not appear in the other.
     */
    private List<String> serialNos;//发票流水号
    private String taxRegNum;//税号
    private String ticketParam;//票据参数
    private String reimbursingId;//单据ID
    /**
     * Boxed Long, so null means unset, not 0.
     */
    private Long orgId;//发票云组织
    private String creatorId;//创建人
    private String creatorName;//创建人姓名
    private String creatorEmail;//创建人邮箱
    private String creatorPhone;//创建人手机
    private String appId;//应用ID
    /**
     * Stored by reference, so changes the caller makes to the list after setting are seen by
     * readers of this object.
     */
    private List<AWSInvoiceData> invoiceData;//发票数据
    /**
     * Holds the whole image as Base64 text in memory, so a large cover grows the request
     * accordingly. coverNumber and coverFileType describe it and are set separately.
     */
    private String coverBase64;//封面影像
    private String coverNumber;//封面编号
    private String coverFileType;//封面文件类型
    /**
     * The same type DeleteInvoiceReqParam carries.
     */
    private BillOperationInfo billOperationInfo;//单据操作信息
    /**
     * One String rather than a list. For example, IDs a and b are stored as a,b, so callers join
     * the IDs before setting and split on commas after reading.
     */
    private String attachmentFids;//附件流水号，逗号分隔

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public InvoiceStatusEnum getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(InvoiceStatusEnum invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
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

    public String getReimbursingId() {
        return reimbursingId;
    }

    public void setReimbursingId(String reimbursingId) {
        this.reimbursingId = reimbursingId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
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

    public String getCreatorEmail() {
        return creatorEmail;
    }

    public void setCreatorEmail(String creatorEmail) {
        this.creatorEmail = creatorEmail;
    }

    public String getCreatorPhone() {
        return creatorPhone;
    }

    public void setCreatorPhone(String creatorPhone) {
        this.creatorPhone = creatorPhone;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<AWSInvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<AWSInvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public String getCoverBase64() {
        return coverBase64;
    }

    public void setCoverBase64(String coverBase64) {
        this.coverBase64 = coverBase64;
    }

    public String getCoverNumber() {
        return coverNumber;
    }

    public void setCoverNumber(String coverNumber) {
        this.coverNumber = coverNumber;
    }

    public String getCoverFileType() {
        return coverFileType;
    }

    public void setCoverFileType(String coverFileType) {
        this.coverFileType = coverFileType;
    }

    public BillOperationInfo getBillOperationInfo() {
        return billOperationInfo;
    }

    public void setBillOperationInfo(BillOperationInfo billOperationInfo) {
        this.billOperationInfo = billOperationInfo;
    }

    public String getAttachmentFids() {
        return attachmentFids;
    }

    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }}
