/*
 * The request sent for the status update, with the same bill, org and status fields as
 * UpdateInvoiceStatusParam. It differs in four ways: invoices are XHInvoiceData, attachments are a
 * list of AttachData instead of a comma-separated string, it has an updateAttachRelation flag, and
 * resource has a setter. The CompanyInfo and CoverData types are borrowed from
 * UpdateInvoiceStatusParam, so the same objects can be put in both requests.
 */
package kd.fi.er.business.invoicecloud.model;

import java.util.List;

import kd.fi.er.common.model.invoice.xh.AttachData;

/**
 * 经发票服务更新发票报销状态的参数，由 UpdateInvoiceStatusParam 转换而来，整体转成 JSON 发送。
 */
public class XHUpdateInvoiceStatusParam {

    private String appId;//应用ID
    private String billId;//单据ID
    private String billNo;//单据编号
    private String billType;//单据类型
    private String billUser;//单据使用人
    private String entityId;//单据标识
    private String viewPage;//查看页面
    /**
     * Text, as in UpdateInvoiceStatusParam, and copied from it unchanged in form.
     */
    private String orgId;//发票云组织
    /**
     * Holds the InvoiceStatusEnum code as text, for example "3" for audited.
     */
    private String status;//目标状态
    /**
     * Unlike in UpdateInvoiceStatusParam, this field has a setter, so it can be filled before
     * sending.
     */
    private String resource;//交易来源
    private String verifyFlag;//是否校验
    /**
     * The same nested type as in UpdateInvoiceStatusParam, so a list built for one request can be
     * set on this one.
     */
    private List<UpdateInvoiceStatusParam.CompanyInfo> companyInfo;//购买方公司
    /**
     * The same CoverData type; setting the same instance on both requests shares one mutable
     * object between them.
     */
    private UpdateInvoiceStatusParam.CoverData coverData;//封面影像
    /**
     * Invoice entries in the XHInvoiceData form rather than InvoiceData.
     */
    private List<XHInvoiceData> invoiceData;//发票数据
    /**
     * One AttachData per attachment, where UpdateInvoiceStatusParam keeps a single comma-separated
     * string.
     */
    private List<AttachData> attachData;//附件
    /**
     * Only "1" is documented as requesting the attachment relation update.
     */
    private String updateAttachRelation;//是否更新附件关联，1更新

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillUser() {
        return billUser;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getViewPage() {
        return viewPage;
    }

    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getVerifyFlag() {
        return verifyFlag;
    }

    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public List<UpdateInvoiceStatusParam.CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(List<UpdateInvoiceStatusParam.CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    public UpdateInvoiceStatusParam.CoverData getCoverData() {
        return coverData;
    }

    public void setCoverData(UpdateInvoiceStatusParam.CoverData coverData) {
        this.coverData = coverData;
    }

    public List<XHInvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<XHInvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public List<AttachData> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<AttachData> attachData) {
        this.attachData = attachData;
    }

    public String getUpdateAttachRelation() {
        return updateAttachRelation;
    }

    public void setUpdateAttachRelation(String updateAttachRelation) {
        this.updateAttachRelation = updateAttachRelation;
    }}
