/*
 * Hotel line of a provider settlement statement, mapped to er_hotelcheckingbill. The constructor
 * fixes the DAO, the operation type A and the form id, so every instance is wired to
 * HotelCheckingDetailDao. addExistDataFilter adds the guest code to the shared user filter so the
 * guest can be looked up as a person. clone gives a shallow copy.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.HotelCheckingDetailDao;

/**
 * 酒店对账单明细
 */
@KDTripEntity(name = "er_hotelcheckingbill")
public class HotelCheckingBillDetailModel extends AbstractCheckingBillDetailModel implements Cloneable {

    /**
     * 订单状态
     */
    @KDTripField(ignore = true)
    private HotelOrderModel.OrderStatus orderStatus;

    /**
     * 城市
     */
    private String cityName;

    /**
     * 酒店名称
     */
    private String hotelName;

    /**
     * 房间数
     */
    private int roomcount;

    /**
     * 房型
     */
    private String roomstylename;

    /**
     * 入住时间
     */
    private Date checkindate;

    /**
     * 离店时间
     */
    private Date checkoutdate;

    /**
     * 入住人编码，保存时匹配为人员
     */
    @KDTripField(ignore = true)
    private String sourcetravelerid;

    /**
     * 入住人姓名
     */
    private String travelername;

    /**
     * 房费
     */
    private BigDecimal roomAmount;

    /**
     * 服务费
     */
    private BigDecimal serviceFee;

    /**
     * 退订费
     */
    private BigDecimal unbookfee;

    public HotelCheckingBillDetailModel() {
        // handle and operationType are inherited fields; setting them here makes the inherited
        // processing use the hotel DAO and type A.
        handle = new HotelCheckingDetailDao();
        operationType = AbstractOrderModel.OperationType.A;
        billFormId = "er_hotelcheckingbill";
    }

    /**
     * 出行人也需要匹配人员
     */
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The parent registration runs first; the guest code is added even when it is null.
        super.addExistDataFilter(existData);
        existData.getUserFilter().add(sourcetravelerid);
    }

    public HotelOrderModel.OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(HotelOrderModel.OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getHotelName() {
        return hotelName;
    }

    public void setHotelName(String hotelName) {
        this.hotelName = hotelName;
    }

    /**
     * Primitive int, so an unset count reads 0.
     */
    public int getRoomcount() {
        return roomcount;
    }

    public void setRoomcount(int roomcount) {
        this.roomcount = roomcount;
    }

    public String getRoomstylename() {
        return roomstylename;
    }

    public void setRoomstylename(String roomstylename) {
        this.roomstylename = roomstylename;
    }

    public Date getCheckindate() {
        return checkindate;
    }

    public void setCheckindate(Date checkindate) {
        this.checkindate = checkindate;
    }

    public Date getCheckoutdate() {
        return checkoutdate;
    }

    public void setCheckoutdate(Date checkoutdate) {
        this.checkoutdate = checkoutdate;
    }

    public String getSourcetravelerid() {
        return sourcetravelerid;
    }

    public void setSourcetravelerid(String sourcetravelerid) {
        this.sourcetravelerid = sourcetravelerid;
    }

    public String getTravelername() {
        return travelername;
    }

    public void setTravelername(String travelername) {
        this.travelername = travelername;
    }

    public BigDecimal getRoomAmount() {
        return roomAmount;
    }

    public void setRoomAmount(BigDecimal roomAmount) {
        this.roomAmount = roomAmount;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public BigDecimal getUnbookfee() {
        return unbookfee;
    }

    public void setUnbookfee(BigDecimal unbookfee) {
        this.unbookfee = unbookfee;
    }

    /**
     * 浅拷贝：按入住人拆分明细时以同一张结算明细为模板
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: Dates, BigDecimals and the inherited handle DAO are shared with the
        // original. Dates are mutable, so changing one in place affects both copies.
        return super.clone();
    }
}
