/*
 * Maps each way of counting subsidy days to its integer parameter value, 0 to 2.
 */
package kd.fi.er.common.type;

/**
 * 补贴天数计算方式（参数 subsidiesdays）：按出差天数、加一天、加半天
 */
public enum SubsidiesDayParamEnum {
    NORMAL_CONTROL(0),
    ADD_ONE_CONTROL(1),
    ADD_HALF_CONTROL(2);

    private int value;

    SubsidiesDayParamEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
