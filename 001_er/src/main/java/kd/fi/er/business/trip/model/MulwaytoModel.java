/*
 * Holds one leg of a multi-leg trip as a plain mutable holder with a getter/setter pair per value
 * and no logic. Cities are kept both as names and as ids, in separate fields that are never kept
 * in step here. Unset boxed fields and the traveler set are null, and the sequence number is 0.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行程中的多程(中转)
 */
public class MulwaytoModel {

    /**
     * 序号
     */
    private int seqNo;

    /**
     * 出发城市
     */
    private String fromCity;

    /**
     * 目的城市
     */
    private String toCity;

    /**
     * 出发城市
     */
    private Long fromCityID;

    /**
     * 目的城市
     */
    private Long toCityID;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 交通工具
     */
    private String trafficTool;

    /**
     * 出行人
     */
    private Set<DynamicObject> travelers;

    public int getSeqNo() {
        return seqNo;
    }

    /**
     * A primitive int, so an unset sequence number reads as 0, not null, and cannot be told apart
     * from an explicit 0.
     */
    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public String getFromCity() {
        return fromCity;
    }

    public void setFromCity(String fromCity) {
        this.fromCity = fromCity;
    }

    public String getToCity() {
        return toCity;
    }

    public void setToCity(String toCity) {
        this.toCity = toCity;
    }

    public Long getFromCityID() {
        return fromCityID;
    }

    /**
     * Setting the id does not change fromCity, and setting the name does not change this id;
     * callers must keep the two in step.
     */
    public void setFromCityID(Long fromCityID) {
        this.fromCityID = fromCityID;
    }

    public Long getToCityID() {
        return toCityID;
    }

    public void setToCityID(Long toCityID) {
        this.toCityID = toCityID;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getTrafficTool() {
        return trafficTool;
    }

    public void setTrafficTool(String trafficTool) {
        this.trafficTool = trafficTool;
    }

    public Set<DynamicObject> getTravelers() {
        return travelers;
    }

    /**
     * The set itself is stored, not copied, so adding to or removing from it later, through either
     * reference, changes this leg's travelers.
     */
    public void setTravelers(Set<DynamicObject> travelers) {
        this.travelers = travelers;
    }

}
