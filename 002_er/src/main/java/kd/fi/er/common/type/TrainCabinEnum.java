/*
 * Lists the nine train seat classes, from train-1 to train-9. Each class pairs a field key with a
 * default Chinese name and a resource id, and getValue uses these to load the localized name.
 */
package kd.fi.er.common.type;

import kd.bos.dataentity.resource.ResManager;

/**
 * 火车座位
 */
public enum TrainCabinEnum {
    BUSINESSSEAT("train-1", "商务座", "TrainCabinEnum_1"),
    SPECIAL_SEAT("train-2", "特等座", "TrainCabinEnum_2"),
    FIRST_SEAT("train-3", "一等座", "TrainCabinEnum_3"),
    SECOND_SEAT("train-4", "二等座", "TrainCabinEnum_4"),
    HIGH_SOFT_SLEEPER("train-5", "高级软卧", "TrainCabinEnum_5"),
    SOFT_SLEEPER("train-6", "软卧", "TrainCabinEnum_6"),
    HARD_SLEEPER("train-7", "硬卧", "TrainCabinEnum_7"),
    SOFT_SEAT("train-8", "软座", "TrainCabinEnum_8"),
    /**
     * Sleepers sit between first-class and second-class seats on one side and soft and hard seats
     * on the other, so comparing levels compares the keys' numbers, not the seat kind.
     */
    HARD_SEAT("train-9", "硬座", "TrainCabinEnum_9");

    private String name;

    private String desc;

    private String resourceId;

    TrainCabinEnum(String name, String desc, String resourceId) {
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
