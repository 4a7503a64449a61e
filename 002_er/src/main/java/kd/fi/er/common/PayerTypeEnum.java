package kd.fi.er.common;

import kd.bos.dataentity.resource.ResManager;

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

    /**
     * The payee entity name that getValue matches against.
     */
    private String type;

    PayerTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The type's name for messages, in the current language.
     */
    public String getTypeName() {
        // Any constant without a case of its own, OTHER included, falls to the last text, so a new
        // constant needs its own case.
        switch (this) {
            case PAYER:
                return ResManager.loadKDString("职员", "PayerTypeEnum_0", "fi-er-common");
            case CASORG:
                return ResManager.loadKDString("组织", "PayerTypeEnum_1", "fi-er-common");
            case SUPPLIER:
                return ResManager.loadKDString("供应商", "PayerTypeEnum_2", "fi-er-common");
            case CUSTOMER:
                return ResManager.loadKDString("客户", "PayerTypeEnum_3", "fi-er-common");
            default:
                return ResManager.loadKDString("其他", "PayerTypeEnum_4", "fi-er-common");
        }
    }

    /**
     * The constant of the given payee type, null for an unknown or empty one.
     */
    public static PayerTypeEnum getValue(String type) {
        // The match is exact and case-sensitive, so "ER_PAYEER" or a null type finds nothing and
        // yields null.
        for (PayerTypeEnum payerType : values()) {
            if (payerType.type.equals(type)) {
                return payerType;
            }
        }
        return null;
    }
}
