package kd.fi.er.common.sysparam;

/**
 * 申请人可选范围（参数 applierselectrange）：本人及委托人，另可加本部门或本公司的人员
 */
public enum ApplierSelectRangeEnum {
    /** 本人及委托人 */
    CONSIGNER_PLUS("1"),
    /** 本部门人员及委托人 */
    DEPARTMENT_PLUS("2"),
    /** 本公司人员及委托人 */
    COMPANY_PLUS("3");

    private String type;

    ApplierSelectRangeEnum(String type) {
        this.type = type;
    }

    /**
     * The range of the parameter value, CONSIGNER_PLUS for an unknown one.
     */
    public static ApplierSelectRangeEnum getSelectRangeByType(String type) {
        for (ApplierSelectRangeEnum range : values()) {
            // range.type is never null, so a null parameter value matches nothing and falls back
            // to CONSIGNER_PLUS.
            if (range.type.equals(type)) {
                return range;
            }
        }
        return CONSIGNER_PLUS;
    }
}
