/*
 * Lists the three ship cabin classes. Each class pairs a field key of the form ship-level with a
 * default Chinese name and a resource id, which getValue uses to load the localized name.
 */
package kd.fi.er.common.type;

import kd.bos.dataentity.resource.ResManager;

/**
 * 轮船舱位
 */
public enum ShipCabinEnum {
    FIRST_CLASS("ship-1", "一等舱", "ShipCabinEnum_1"),
    SECOND_CLASS("ship-2", "二等舱", "ShipCabinEnum_2"),
    THIRD_CLASS("ship-3", "三等舱", "ShipCabinEnum_3");

    private String name;

    private String desc;

    private String resourceId;

    ShipCabinEnum(String name, String desc, String resourceId) {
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
        // desc is the default text paired with resourceId for the lookup.
        return ResManager.loadKDString(desc, resourceId, "fi-er-common", new Object[0]);
    }
}
