/*
 * Reimbursement status of an invoice, as a numeric code with a localized name. of maps a code back
 * to its constant.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发票在发票云中的报销状态：单据保存、提交、审核时更新，单据删除时释放为未使用。
 */
public enum InvoiceStatusEnum {
    /**
     * The int passed here is the status code that getValue returns.
     */
    unused(0, "未使用", "InvoiceStatusEnum_0"),
    save(1, "已保存", "InvoiceStatusEnum_1"),
    submitted(2, "已提交", "InvoiceStatusEnum_2"),
    audited(3, "已审核", "InvoiceStatusEnum_3");

    private final int value;
    private final String key;
    private final String resourceId;

    InvoiceStatusEnum(int value, String key, String resourceId) {
        this.value = value;
        this.key = key;
        this.resourceId = resourceId;
    }

    public int getValue() {
        return value;
    }

    /**
     * 状态名称
     */
    public String getKey() {
        // key is the default text and resourceId is the lookup id. The localized name is loaded on
        // every call, not cached.
        return ResManager.loadKDString(key, resourceId, "fi-er-business");
    }

    /**
     * 按状态值取枚举，没有对应状态时返回 null
     */
    public static InvoiceStatusEnum of(int value) {
        // Linear scan over the four constants: of(3) gives audited, and of(5) or any other unknown
        // code gives null.
        for (InvoiceStatusEnum status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }
}
