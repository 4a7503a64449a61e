package kd.fi.er.common;

/**
 * Control of new loans while older ones are unpaid (parameter "controlloan").
 */
public enum ControlLoanEnum {
    /** 不控制 */
    NO_CONTROL("0"),
    /** 按申请人控制 */
    APPLIER_CONTROL("1"),
    /** 按申请人和费用项目控制 */
    APPLIER_ITEM_CONTROL("2");

    private String type;

    ControlLoanEnum(String type) {
        this.type = type;
    }

    /**
     * The stored "controlloan" value, "0" to "2". "0" means no control.
     */
    public String getType() {
        return type;
    }
}
