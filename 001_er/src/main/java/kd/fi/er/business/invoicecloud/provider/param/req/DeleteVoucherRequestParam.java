/*
 * Request holder naming one voucher to remove and the bills it came from. Setters store the given
 * references, so a list passed to setExpenseIdArray is not copied, and later edits by the caller
 * show through the getter.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.util.List;

/**
 * 通知发票云删除凭证的请求，以 JSON 发送。
 */
public class DeleteVoucherRequestParam {

    private String vouchId;//凭证ID
    private List<String> expenseIdArray;//报销单键（单据标识_单据ID）
    /**
     * Boxed Long, so it reads null until set rather than 0.
     */
    private Long invoiceOrgId;//发票云组织
    private String entityName;//单据标识

    public String getVouchId() {
        return vouchId;
    }

    public void setVouchId(String vouchId) {
        this.vouchId = vouchId;
    }

    public List<String> getExpenseIdArray() {
        return expenseIdArray;
    }

    public void setExpenseIdArray(List<String> expenseIdArray) {
        this.expenseIdArray = expenseIdArray;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }}
