/*
 * Lists the four aircraft cabin classes. Each class pairs a field key of the form air-level with a
 * default Chinese name and a resource id, and getValue uses these to load the localized name.
 */
package kd.fi.er.common.type;

import kd.bos.dataentity.resource.ResManager;

/**
 * 飞机舱位
 */
public enum AircraftCabinEnum {
    FIRST_CLASS("air-1", "头等舱", "AircraftCabinEnum_1"),
    BUSINESS_CLASS("air-2", "公务舱", "AircraftCabinEnum_2"),
    PREMIUM_ECONOMY("air-3", "超级经济舱", "AircraftCabinEnum_3"),
    ECONOMY("air-4", "经济舱", "AircraftCabinEnum_4");

    private String name;

    private String desc;

    private String resourceId;

    AircraftCabinEnum(String name, String desc, String resourceId) {
        this.name = name;
        this.desc = desc;
        this.resourceId = resourceId;
    }

    /**
     * 舱位字段标识：类型-等级，等级越小舱位越高
     */
    public String getName() {
        return name;
    }

    /**
     * 舱位名称，与座位等级资料的名称一致
     */
    public String getValue() {
        // desc is passed as the default text with resourceId, so the lookup has a name even when
        // no translation is registered.
        return ResManager.loadKDString(desc, resourceId, "fi-er-common", new Object[0]);
    }
}
