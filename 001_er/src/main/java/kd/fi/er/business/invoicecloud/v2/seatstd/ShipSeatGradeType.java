/*
 * Enumerates seven ship grades as key and name pairs with distinct keys 21 through 27. A key
 * lookup over values() therefore finds at most one constant.
 */
package kd.fi.er.business.invoicecloud.v2.seatstd;

/**
 * 轮船舱位等级，编码从 21 起，与火车、飞机不重复
 */
public enum ShipSeatGradeType implements SeatGradeType {
    ship_A("21", "特等舱"),
    ship_B("22", "一等舱"),
    ship_C("23", "二等舱"),
    ship_D("24", "三等舱"),
    ship_E("25", "四等舱"),
    ship_F("26", "五等舱"),
    ship_G("27", "坐席");

    private final String key;
    private final String name;

    ShipSeatGradeType(String key, String name) {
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
