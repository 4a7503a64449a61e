/*
 * Holds one person's travel standard, a BigDecimal amount and a cabin string, with plain getters
 * and setters and no checks.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;

/**
 * 人员差旅标准
 */
public class TripStandardModel {

    /**
     * 住宿标准金额
     */
    private BigDecimal amount;

    /**
     * 可乘舱位
     */
    private String planeType;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getPlaneType() {
        return planeType;
    }

    public void setPlaneType(String planeType) {
        this.planeType = planeType;
    }

}
