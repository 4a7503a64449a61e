/*
 * Holds one vehicle-use line of a checking statement as plain fields with getters and setters. The
 * constructor sets the inherited handle, operation type and form id that the parent class works
 * with. addExistDataFilter widens the parent's existing-data lookup so that the passenger code is
 * also matched to a person.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.VehicleCheckingDetailDao;

/**
 * 用车对账单明细
 */
@KDTripEntity(name = "er_vehiclecheckingbill")
public class VehicleCheckingBillDetailModel extends AbstractCheckingBillDetailModel {

    /**
     * 订单状态
     */
    private String orderstatus;

    /**
     * 乘车人编码，保存时匹配为人员
     */
    @KDTripField(ignore = true)
    private String passeger;

    /**
     * 乘车人姓名
     */
    private String passegerName;

    /**
     * 城市
     */
    private String cityName;

    /**
     * 上车地点
     */
    private String departAddress;

    /**
     * 下车地点
     */
    private String arriveAddress;

    /**
     * 用车时间
     */
    private Date useTime;

    /**
     * 服务开始时间
     */
    private Date serviceBeginTime;

    /**
     * 服务结束时间
     */
    private Date serviceEndTime;

    /**
     * 供应商名称
     */
    private String vendorname;

    /**
     * 出行方式
     */
    private String travelWays;

    /**
     * 里程
     */
    private String distance;

    /**
     * 备注
     */
    private String remark;

    /**
     * 结算价
     */
    private BigDecimal dealAmount;

    /**
     * 服务费
     */
    private BigDecimal serviceFee;

    public VehicleCheckingBillDetailModel() {
        // The form id assigned two lines below is the same string as the @KDTripEntity name on the
        // class, so keep the two equal if the form changes.
        handle = new VehicleCheckingDetailDao();
        operationType = AbstractOrderModel.OperationType.C;
        billFormId = "er_vehiclecheckingbill";
    }

    /**
     * 出行人也需要匹配人员
     */
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The parent's filters are added first, then the passenger code goes into the same user
        // filter. Because the passenger field is marked ignore in @KDTripField, this filter is the
        // only route this class gives it to a person.
        super.addExistDataFilter(existData);
        // A passenger code that was never set adds null to the user filter.
        existData.getUserFilter().add(passeger);
    }

    public String getOrderstatus() {
        return orderstatus;
    }

    public void setOrderstatus(String orderstatus) {
        this.orderstatus = orderstatus;
    }

    /**
     * Returns the passenger code used for person matching, not the display name, which has its own
     * field.
     */
    public String getPasseger() {
        return passeger;
    }

    public void setPasseger(String passeger) {
        this.passeger = passeger;
    }

    public String getPassegerName() {
        return passegerName;
    }

    public void setPassegerName(String passegerName) {
        this.passegerName = passegerName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getDepartAddress() {
        return departAddress;
    }

    public void setDepartAddress(String departAddress) {
        this.departAddress = departAddress;
    }

    public String getArriveAddress() {
        return arriveAddress;
    }

    public void setArriveAddress(String arriveAddress) {
        this.arriveAddress = arriveAddress;
    }

    public Date getUseTime() {
        return useTime;
    }

    public void setUseTime(Date useTime) {
        this.useTime = useTime;
    }

    /**
     * The service begin and end times are kept apart from the use time, and nothing here checks
     * that begin comes before end.
     */
    public Date getServiceBeginTime() {
        return serviceBeginTime;
    }

    public void setServiceBeginTime(Date serviceBeginTime) {
        this.serviceBeginTime = serviceBeginTime;
    }

    public Date getServiceEndTime() {
        return serviceEndTime;
    }

    public void setServiceEndTime(Date serviceEndTime) {
        this.serviceEndTime = serviceEndTime;
    }

    public String getVendorname() {
        return vendorname;
    }

    public void setVendorname(String vendorname) {
        this.vendorname = vendorname;
    }

    public String getTravelWays() {
        return travelWays;
    }

    public void setTravelWays(String travelWays) {
        this.travelWays = travelWays;
    }

    /**
     * Mileage is held as a String, not a number, so code that sums or compares distances must
     * parse it first.
     */
    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * The settlement price stays null until set, so code that adds amounts must handle null.
     */
    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    /**
     * The service fee is stored separately from the settlement price, and neither value is derived
     * from the other here.
     */
    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

}
