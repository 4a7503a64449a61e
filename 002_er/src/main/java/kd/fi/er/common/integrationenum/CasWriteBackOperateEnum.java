package kd.fi.er.common.integrationenum;

/**
 * Operations that the cashier module writes back to expense bills; the value is the name of the
 * write-back operation.
 */
public enum CasWriteBackOperateEnum {
    /** 付款 */
    PAY("payOrSync"),
    /** 取消付款 */
    CANCELPAY("cancelPay"),
    /** 退票 */
    REFUND("refund"),
    /** 退票重付 */
    RENOTE("renote"),
    /** 付款校验 */
    PAYVALIDATE("payValidate"),
    /** 取消付款校验 */
    CANCELPAYVALIDATE("cancelPayValidate"),
    /** 取消退票 */
    CANCELREFUND("cancelRefund"),
    /** 取消退票校验 */
    CANCELREFUNDVALIDATE("cancelRefundValidate"),
    /** 取消退票重付 */
    CANCELRENOTE("cancelRenote"),
    /** 取消退票重付校验 */
    CANCELRENOTEVALIDATE("cancelRenoteValidate");

    /**
     * The write-back operation name. PAY's name, payOrSync, differs from the constant's own name.
     */
    private String value;

    CasWriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The operation of the given name, ignoring case; null for an unknown name.
     */
    public static CasWriteBackOperateEnum getWriteOperateEnumByValue(String value) {
        for (CasWriteBackOperateEnum operate : values()) {
            // Case-insensitive, so "PAYORSYNC" also finds PAY, and a null name gives null. Names
            // must stay distinct ignoring case, or the first constant declared wins.
            if (operate.value.equalsIgnoreCase(value)) {
                return operate;
            }
        }
        return null;
    }
}
