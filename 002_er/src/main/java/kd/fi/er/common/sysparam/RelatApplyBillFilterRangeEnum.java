/*
 * Maps a stored filter-range code to the scope used when searching for application bills. Each
 * constant carries its code, and getSelectRangeByType turns a code back into a constant, falling
 * back to APPLIER.
 */
package kd.fi.er.common.sysparam;

import org.apache.commons.lang3.StringUtils;

/**
 * 选择申请单查找过滤方式--单据所属范围
 * */
public enum RelatApplyBillFilterRangeEnum {
    APPLIER("0"),
    DEPT("1"),
    COMPANY("2"),
    ALL("3"),
    APPLICANT("4");

    /**
     * Code this constant stands for; the switch below repeats these codes, so a new constant also
     * needs a case there.
     */
    private String type;

    RelatApplyBillFilterRangeEnum(String typeValue) {
        this.type = typeValue;
    }

    /**
     * Null, empty or unknown codes all give APPLIER; for example "3" gives ALL and "9" gives
     * APPLIER.
     */
    public static RelatApplyBillFilterRangeEnum getSelectRangeByType(String type) {
        if (StringUtils.isEmpty(type)) {
            return APPLIER;
        }
        switch (type) {
            case "0":
                return APPLIER;
            case "1":
                return DEPT;
            case "2":
                return COMPANY;
            case "3":
                return ALL;
            case "4":
                return APPLICANT;
            default:
                return APPLIER;
        }
    }
}
