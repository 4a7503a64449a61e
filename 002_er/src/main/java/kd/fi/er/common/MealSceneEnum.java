/*
 * Maps each meal scene to a numeric code and a label obtained once, when the enum class
 * initialises. The codes are 1, 5 and 4, so they do not match ordinal(): GROUP_DINNER has ordinal
 * 1 but code 5. Use getCode when exchanging values.
 */
package kd.fi.er.common;

import kd.fi.er.common.enums.MultiLangEnumBridge;

/**
 * 美团用餐场景枚举（对接美团那边）
 * 1 商务宴请 5  团建用餐 4 工作用餐
 */
public enum MealSceneEnum {

    BUSSINESS_DINNER(1, new MultiLangEnumBridge("商务宴请", "MeiTuanProductType_1", "fi-er-business").getDescription()),

    GROUP_DINNER(5, new MultiLangEnumBridge("团建用餐", "MealSceneEnum_1", "fi-er-business").getDescription()),

    WORK_DINNER(4, new MultiLangEnumBridge("工作用餐", "MealSceneEnum_2", "fi-er-business").getDescription());


    /**
     * Set in the constructor and never changed.
     */
    private int code;

    private String value;

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    MealSceneEnum(int code, String value) {
        this.code = code;
        this.value = value;
    }
}
