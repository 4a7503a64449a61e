package kd.fi.er.common.sysparam;

/**
 * 费用所在单位的体现位置（参数 unitshowtypes）：单头或分录
 */
public enum UnitShowTypeEnum {
    /** 单头体现 */
    HEAD("1"),
    /** 分录体现 */
    ENTRY("2");

    private String value;

    UnitShowTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The type of the parameter value, ENTRY for an empty or unknown one.
     */
    public static UnitShowTypeEnum get(String value) {
        // Only exactly "1" gives HEAD. Null and every other value give ENTRY.
        return HEAD.value.equals(value) ? HEAD : ENTRY;
    }
}
