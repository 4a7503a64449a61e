package kd.fi.er.common;

/**
 * Settlement types of travel expense rows ("settlementtype").
 */
public enum SettlementTypeEnum {
    /** 公司月结 */
    MONTH_SETTLEMENT("2");

    /**
     * The code as the settlementtype field of a row stores it.
     */
    private String code;

    SettlementTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
