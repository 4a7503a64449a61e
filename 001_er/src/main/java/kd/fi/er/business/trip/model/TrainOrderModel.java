/*
 * Holds one train ticket order, mapped through @KDTripEntity to er_trainbill. It is built on
 * AbstractOrderModel, and its constructor sets the inherited orderHandle rather than the handle
 * that the statement-line models use. addExistDataFilter extends the base lookup by adding the
 * passenger code to the user filter, so passeger must be set before that call. The remaining
 * members are plain getters and setters over order, route, seat and amount fields.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.TrainOrderDao;

/**
 * 火车票订单
 */
@KDTripEntity(name = "er_trainbill")
public class TrainOrderModel extends AbstractOrderModel {

    /**
     * 订单状态
     */
    private String orderStatus;

    /**
     * 乘车人编码，保存时匹配为人员
     */
    @KDTripField(ignore = true)
    private String passeger;

    /**
     * 乘车人姓名
     */
    private String passegername;

    /**
     * 预订人姓名
     */
    private String bookedname;

    /**
     * 出发站
     */
    private String departAddress;

    /**
     * 到达站
     */
    private String arriveAddress;

    /**
     * 出发城市
     */
    private String departCity;

    /**
     * 到达城市
     */
    private String arriveCity;

    /**
     * 出发时间
     */
    private Date departTime;

    /**
     * 到达时间
     */
    private Date arriveTime;

    /**
     * 车次
     */
    private String vendorName;

    /**
     * 席别
     */
    private String trainseat;

    /**
     * 超标说明
     */
    private String overDesc;

    /**
     * 票价
     */
    private BigDecimal ticketPrice;

    /**
     * 服务费
     */
    private BigDecimal serviceFee;

    /**
     * 交易金额
     */
    private BigDecimal dealAmount;

    /**
     * 退票费
     */
    private BigDecimal refundamount;

    public TrainOrderModel() {
        orderHandle = new TrainOrderDao();
        operationType = OperationType.F;
        billFormId = "er_trainbill";
    }

    /**
     * 出行人也需要匹配人员
     */
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The superclass filters are registered first, and the passenger code is added after them.
        super.addExistDataFilter(existData);
        // passeger is passed as stored, with no null check, so this relies on the setter having
        // run beforehand.
        existData.getUserFilter().add(passeger);
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getPasseger() {
        return passeger;
    }

    /**
     * This is the value addExistDataFilter puts in the user filter. It is marked ignore = true,
     * while passegername is not.
     */
    public void setPasseger(String passeger) {
        this.passeger = passeger;
    }

    public String getPassegername() {
        return passegername;
    }

    public void setPassegername(String passegername) {
        this.passegername = passegername;
    }

    public String getBookedname() {
        return bookedname;
    }

    public void setBookedname(String bookedname) {
        this.bookedname = bookedname;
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

    public String getDepartCity() {
        return departCity;
    }

    public void setDepartCity(String departCity) {
        this.departCity = departCity;
    }

    public String getArriveCity() {
        return arriveCity;
    }

    public void setArriveCity(String arriveCity) {
        this.arriveCity = arriveCity;
    }

    public Date getDepartTime() {
        return departTime;
    }

    public void setDepartTime(Date departTime) {
        this.departTime = departTime;
    }

    public Date getArriveTime() {
        return arriveTime;
    }

    public void setArriveTime(Date arriveTime) {
        this.arriveTime = arriveTime;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getTrainseat() {
        return trainseat;
    }

    public void setTrainseat(String trainseat) {
        this.trainseat = trainseat;
    }

    public String getOverDesc() {
        return overDesc;
    }

    /**
     * Free text taken as given, with no length or null check here.
     */
    public void setOverDesc(String overDesc) {
        this.overDesc = overDesc;
    }

    public BigDecimal getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(BigDecimal ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    /**
     * dealAmount is stored independently; it is not computed from ticketPrice, serviceFee or
     * refundamount here, so nothing keeps the figures consistent.
     */
    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public BigDecimal getRefundamount() {
        return refundamount;
    }

    public void setRefundamount(BigDecimal refundamount) {
        this.refundamount = refundamount;
    }

}
