/*
 * A mutable request bean for updating the reimbursement status of invoices. All identifiers,
 * including ids, are held as Strings, matching the JSON they are turned into. It nests an
 * immutable CompanyInfo (tax number and name) and a mutable CoverData. status carries an
 * InvoiceStatusEnum code as text, and attachments are one comma-separated string. The nested
 * CompanyInfo and CoverData types are reused as they are by XHUpdateInvoiceStatusParam.
 */
package kd.fi.er.business.invoicecloud.model;

import java.util.List;

import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;

/**
 * 单据操作时更新发票报销状态的参数：单据、发票云组织、目标状态、发票数据及封面、附件。经发票服务发送时整体转成 JSON。
 */
public class UpdateInvoiceStatusParam {

    private String appId;//应用ID
    /**
     * Kept as text, so a numeric bill id must be converted, for example with String.valueOf,
     * before it is set.
     */
    private String billId;//单据ID
    private String billNo;//单据编号
    private String billType;//单据类型
    private String billUser;//单据使用人
    private String entityId;//单据标识
    private String viewPage;//查看页面
    /**
     * Also kept as text, separate from BillOperationInfo.orgId, which is a Long.
     */
    private String orgId;//发票云组织
    /**
     * The enum's int code turned into text. For example,
     * String.valueOf(InvoiceStatusEnum.submitted.getValue()) gives "2", and unused gives "0".
     */
    private String status;//目标状态，InvoiceStatusEnum的值
    private String resource;//交易来源
    /**
     * Only "1" is documented as meaning verify. Null is left as is.
     */
    private String verifyFlag;//是否校验，1校验
    /**
     * A list, so one request can name several buyer companies.
     */
    private List<CompanyInfo> companyInfo;//购买方公司
    private CoverData coverData;//封面影像
    private List<InvoiceData> invoiceData;//发票数据
    /**
     * All attachment serial numbers in one string, for example "f1,f2" for two attachments.
     */
    private String attachmentFids;//附件流水号，逗号分隔
    /**
     * Not part of the status data itself. It carries the bill and operation the call comes from.
     */
    private BillOperationInfo billOperation;//单据操作信息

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

    public String getVerifyFlag() {
        return verifyFlag;
    }

    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    public CoverData getCoverData() {
        return coverData;
    }

    public void setCoverData(CoverData coverData) {
        this.coverData = coverData;
    }

    public List<InvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<InvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public String getAttachmentFids() {
        return attachmentFids;
    }

    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }

    public BillOperationInfo getBillOperation() {
        return billOperation;
    }

    public void setBillOperation(BillOperationInfo billOperation) {
        this.billOperation = billOperation;
    }

    /**
     * 购买方公司：税号和名称
     */
    public static class CompanyInfo {
        /**
         * Both fields are final and set only by the constructor, so a CompanyInfo cannot change
         * after it is created and can be shared between requests.
         */
        private final String taxNo;
        private final String name;

        public CompanyInfo(String taxNo, String name) {
            this.taxNo = taxNo;
            this.name = name;
        }

        public String getTaxNo() {
            return taxNo;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 单据封面影像
     */
    public static class CoverData {
        /**
         * The whole cover image as Base64 text, so its length grows with the image size.
         */
        private String base64;//封面影像Base64
        /**
         * coveNo and coveType are plain text, and none of the three fields is checked here.
         */
        private String coveNo;//封面编号
        private String coveType;//文件类型

        public String getBase64() {
            return base64;
        }

        public void setBase64(String base64) {
            this.base64 = base64;
        }

        public String getCoveNo() {
            return coveNo;
        }

        public void setCoveNo(String coveNo) {
            this.coveNo = coveNo;
        }

        public String getCoveType() {
            return coveType;
        }

        public void setCoveType(String coveType) {
            this.coveType = coveType;
        }
    }
}
