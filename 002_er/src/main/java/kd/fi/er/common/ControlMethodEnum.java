package kd.fi.er.common;

/**
 * Control levels of the travel and vehicle standards (parameters "tripstandcontype" and
 * "vehiclecontype"); getValue() is the stored parameter value.
 */
public enum ControlMethodEnum {
    /** 不控制 */
    NO_CONTROL("0"),
    /** 严格控制 */
    STRICT_CONTROL("1"),
    /** 超标说明控制 */
    DESC_CONTROL("2"),
    /** 提示控制 */
    TIP_CONTROL("3");

    private String value;

    ControlMethodEnum(String value) {
        this.value = value;
    }

    /**
     * The stored parameter value, "0" to "3". "0" means no control.
     */
    public String getValue() {
        return value;
    }
}
