/*
 * Names the three transport kinds; their keys air, train and ship prefix the cabin enums' keys.
 */
package kd.fi.er.common.type;

/**
 * 交通工具标准类型（standardtype）
 */
public enum StandardTypeEnum {
    AIR("air"),
    TRAIN("train"),
    SHIP("ship");

    private String name;

    StandardTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
