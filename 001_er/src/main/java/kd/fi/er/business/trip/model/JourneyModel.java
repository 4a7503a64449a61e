/*
 * Carries one journey line of a request: sequence number, departure and arrival city names and
 * ids, start and end dates, traffic tool, traveler objects and a set of MulwaytoModel entries. It
 * is a plain bean with no checks on its values, and clone() returns a shallow copy.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 申请单的行程
 *
 */
public class JourneyModel implements Cloneable {

    private int seqNo;

    private String fromCity;

    private String toCity;

    private Long fromCityID;
    private Long toCityID;

    private Date startDate;

    private Date endDate;

    private String trafficTool;
    private Set<DynamicObject> travelers;

    private Set<MulwaytoModel> mulwaytos;

    public Set<MulwaytoModel> getMulwaytos() {
        return mulwaytos;
    }

    public void setMulwaytos(Set<MulwaytoModel> mulwaytos) {
        this.mulwaytos = mulwaytos;
    }

    public int getSeqNo() {
        return seqNo;
    }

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

    public void setTravelers(Set<DynamicObject> travelers) {
        this.travelers = travelers;
    }

    /**
     * Object.clone copies fields one by one, so the clone shares the same travelers and mulwaytos
     * sets and the same Date objects. A change made to those through either copy shows in both.
     * The class implementing Cloneable is what lets super.clone() succeed.
     */
    @Override public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
