/*
 * getValue returns name(), so renaming a constant changes the code that getValue gives.
 */
package kd.fi.er.business.invoicecloud.asynclog;

/**
 * 异步调用发票云的操作：更新发票状态、删除单据与发票的关联。日志记录的编码即枚举名，重试时按名称还原。
 */
public enum InvoiceCloudOperEnum {
    update,
    delete;

    public String getValue() {
        return name();
    }
}
