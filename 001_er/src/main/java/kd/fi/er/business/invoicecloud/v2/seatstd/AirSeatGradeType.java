/*
 * Lists cabin grades as key and name pairs whose keys are not unique: three constants share 02. A
 * lookup by key can therefore match several constants and must not assume there is only one.
 */
package kd.fi.er.business.invoicecloud.v2.seatstd;

/**
 * 飞机舱位等级；商务舱、公务舱与公务/商务舱同一等级
 */
public enum AirSeatGradeType implements SeatGradeType {
    air_A("01", "头等舱"),
    air_B("02", "公务/商务舱"),
    air_C("03", "经济舱"),
    air_D("02", "商务舱"),
    air_E("02", "公务舱");

    private final String key;
    private final String name;

    AirSeatGradeType(String key, String name) {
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
