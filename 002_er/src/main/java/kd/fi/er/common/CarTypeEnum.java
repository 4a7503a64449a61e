package kd.fi.er.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * 用车类型: the code is the "vehicletype" value of vehicle bills and checking bills, the value its
 * display name.
 */
public enum CarTypeEnum {
    /** 公务车(出差) */
    TRAVEL("1"),
    /** 日租车 */
    DAILY("2"),
    /** 通用车 */
    OVERTIME("3"),
    /** 半日租车 */
    HOVERTIME("4");

    /**
     * The stored "vehicletype" value, "1" to "4".
     */
    private String code;

    CarTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Names load through ResManager under keys CarTypeEnum_0 to _3. default covers HOVERTIME, so a
     * constant added without its own case would show 半日租车.
     */
    public String getValue() {
        switch (this) {
            case TRAVEL:
                return ResManager.loadKDString("公务车", "CarTypeEnum_0", "fi-er-common", new Object[0]);
            case DAILY:
                return ResManager.loadKDString("日租车", "CarTypeEnum_1", "fi-er-common", new Object[0]);
            case OVERTIME:
                return ResManager.loadKDString("通用车", "CarTypeEnum_2", "fi-er-common", new Object[0]);
            default:
                return ResManager.loadKDString("半日租车", "CarTypeEnum_3", "fi-er-common", new Object[0]);
        }
    }
}
