/*
 * Enumerates thirteen train grades as key and name pairs with unique keys 00 through 12. The
 * constant names jump from tain_00 to tain_11 and do not equal the keys, so look grades up with
 * getKey, not by constant name.
 */
package kd.fi.er.business.invoicecloud.v2.seatstd;

/**
 * 火车座位等级
 */
public enum TrainSeatGradeType implements SeatGradeType {
    tain_00("00", "特等座"),
    tain_11("01", "商务座"),
    tain_12("02", "一等座"),
    tain_13("03", "二等座"),
    tain_14("04", "动卧"),
    tain_15("05", "高级软卧"),
    tain_16("06", "软卧"),
    tain_17("07", "硬卧"),
    tain_18("08", "软座"),
    tain_19("09", "硬座"),
    tain_20("10", "无座"),
    tain_21("11", "一等卧"),
    tain_22("12", "二等卧");

    private final String key;
    private final String name;

    TrainSeatGradeType(String key, String name) {
        this.key = key;
        this.name = name;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }
}
