package kd.fi.er.common;

/**
 * Payee types of the account entries; the type is the entity name of the payee, "other" for a
 * payee typed in by hand.
 */
public enum PayerTypeEnum {
    /** 职员 */
    PAYER("er_payeer"),
    /** 组织 */
    CASORG("bos_org"),
    /** 供应商 */
    SUPPLIER("bd_supplier"),
    /** 客户 */
    CUSTOMER("bd_customer"),
    /** 其他 */
    OTHER("other");

    private String type;

    PayerTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The constant of the given payee type, null for an unknown or empty one.
     */
    public static PayerTypeEnum getValue(String type) {
        for (PayerTypeEnum payerType : values()) {
            if (payerType.type.equals(type)) {
                return payerType;
            }
        }
        return null;
    }
}
