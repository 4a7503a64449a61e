/*
 * Maps two control-field choices to the field keys they stand for, which getValue returns.
 */
package kd.fi.er.common.enums;

public enum BillSettingControlFieldEnum {
    REIMBURSE_TYPE("reimbursetype"), //报销类型
    STANDARD_TYPE("bizitem"), //标准类型
    ;

    private String value;

    private BillSettingControlFieldEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
