/*
 * A mutable record of which bill and which operation start an invoice service call, and how the
 * call runs. It is carried in UpdateInvoiceStatusParam. Primitive fields default to 0 and false,
 * so an instance that is never filled reads as bill 0, run synchronously and outside a workflow.
 * Object fields default to null.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * 单据操作信息：发票云调用由哪张单据的哪个操作发起，异步调用时据此写发票云交互日志（er_invoiceasynclog）。
 */
public class BillOperationInfo {

    /**
     * A primitive long: an id that was never set reads as 0, not null.
     */
    private long billId;//单据ID
    private String billNumber;//单据编号
    private String billMetadataNumber;//单据标识
    /**
     * Typed as Object, so any id form is accepted and the caller must know the actual type.
     */
    private Object icpId;//发票云配置ID
    /**
     * Also typed as Object, and null until set.
     */
    private Object operationId;//单据操作ID
    /**
     * Defaults to false, so the call counts as synchronous unless this is set to true.
     */
    private boolean async;//是否异步调用
    /**
     * Defaults to false, so the operation counts as outside an approval workflow unless this is
     * set.
     */
    private boolean workflow;//是否审批流中的操作
    /**
     * A nullable Long, unlike billId, so a missing org stays null.
     */
    private Long orgId;//发票云组织（费用承担公司）

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillMetadataNumber() {
        return billMetadataNumber;
    }

    public void setBillMetadataNumber(String billMetadataNumber) {
        this.billMetadataNumber = billMetadataNumber;
    }

    public Object getIcpId() {
        return icpId;
    }

    public void setIcpId(Object icpId) {
        this.icpId = icpId;
    }

    public Object getOperationId() {
        return operationId;
    }

    public void setOperationId(Object operationId) {
        this.operationId = operationId;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isWorkflow() {
        return workflow;
    }

    public void setWorkflow(boolean workflow) {
        this.workflow = workflow;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }}
