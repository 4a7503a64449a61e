/*
 * Enum with one constant that pairs a mobile grid case with the string key returned by getVal.
 */
package kd.fi.er.common.enums;

public enum CreateAssignOtherNoEnum {
    TRIPSTD_GRID_MOB("isDeleteEntryEntity"), //移动-差旅标准表格
    ;

    private String val;

    private CreateAssignOtherNoEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
