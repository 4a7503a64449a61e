/*
 * Holds one flight line of a reconciliation statement, mapped through @KDTripEntity to
 * er_planecheckingbill. The constructor fills in the inherited DAO handle, operation type and form
 * id, so a new instance is already bound to the flight statement form. addExistDataFilter adds to
 * the base class's lookup filters: besides what the superclass registers, it puts the passenger
 * code into the user filter. Because of this, sourceTravelerId must be set before
 * addExistDataFilter is called; a value set afterwards never reaches that filter. The other
 * members are plain getters and setters with no checks.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.PlaneCheckingDetailDao;

/**
 * 机票对账单明细
 */
@KDTripEntity(name = "er_planecheckingbill")
public class PlaneCheckingBillDetailModel extends AbstractCheckingBillDetailModel {

    /**
     * 订单状态
     */
    @KDTripField(ignore = true)
    private PlaneOrderModel.OrderStatus orderStatus;

    /**
     * 机票使用状态
     */
    private String ticketstatus;

    /**
     * 票号
     */
    private String ticketNum;

    /**
     * 航班号
     */
    private String flightNo;

    /**
     * 航空公司
     */
    private String airlineName;

    /**
     * 舱位代码
     */
    private String cabin;

    /**
     * 舱等
     */
    private String cabinClass;

    /**
     * 出发城市
     */
    private String fromCityName;

    /**
     * 到达城市
     */
    private String toCityName;

    /**
     * 起飞时间
     */
    private Date takeOffTime;

    /**
     * 到达时间
     */
    private Date landingtime;

    /**
     * 乘机人编码，保存时匹配为人员
     */
    @KDTripField(ignore = true)
    private String sourceTravelerId;

    /**
     * 乘机人姓名
     */
    private String travelername;

    /**
     * 票价
     */
    private BigDecimal ticketPrice;

    /**
     * 折扣
     */
    private BigDecimal discount;

    /**
     * 机建费
     */
    private BigDecimal airportPrice;

    /**
     * 燃油费
     */
    private BigDecimal fuelPrice;

    /**
     * 退票费
     */
    private BigDecimal refundAmount;

    /**
     * 改签费
     */
    private BigDecimal endorsementAmount;

    /**
     * 保险费
     */
    private BigDecimal assuranceAmount;

    /**
     * 服务费
     */
    private BigDecimal serviceFee;

    /**
     * 其他费用
     */
    private BigDecimal otherAmount;

    /**
     * 行程单号
     */
    private String itinerarynum;

    /**
     * 行程单日期
     */
    private Date itinerarydate;

    public PlaneCheckingBillDetailModel() {
        handle = new PlaneCheckingDetailDao();
        operationType = AbstractOrderModel.OperationType.B;
        billFormId = "er_planecheckingbill";
    }

    /**
     * 出行人也需要匹配人员
     */
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The superclass runs first, so its own filter entries are registered before the passenger
        // code is added.
        super.addExistDataFilter(existData);
        // The passenger code is passed exactly as stored, with no null or blank check here. If
        // setSourceTravelerId was never called, the value added is null.
        existData.getUserFilter().add(sourceTravelerId);
    }

    public PlaneOrderModel.OrderStatus getOrderStatus() {
        return orderStatus;
    }

    /**
     * Typed with the nested PlaneOrderModel.OrderStatus rather than a plain string. The field is
     * marked ignore = true, unlike ticketstatus.
     */
    public void setOrderStatus(PlaneOrderModel.OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getTicketstatus() {
        return ticketstatus;
    }

    public void setTicketstatus(String ticketstatus) {
        this.ticketstatus = ticketstatus;
    }

    public String getTicketNum() {
        return ticketNum;
    }

    public void setTicketNum(String ticketNum) {
        this.ticketNum = ticketNum;
    }

    public String getFlightNo() {
        return flightNo;
    }

    public void setFlightNo(String flightNo) {
        this.flightNo = flightNo;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public void setAirlineName(String airlineName) {
        this.airlineName = airlineName;
    }

    public String getCabin() {
        return cabin;
    }

    public void setCabin(String cabin) {
        this.cabin = cabin;
    }

    public String getCabinClass() {
        return cabinClass;
    }

    public void setCabinClass(String cabinClass) {
        this.cabinClass = cabinClass;
    }

    public String getFromCityName() {
        return fromCityName;
    }

    public void setFromCityName(String fromCityName) {
        this.fromCityName = fromCityName;
    }

    public String getToCityName() {
        return toCityName;
    }

    public void setToCityName(String toCityName) {
        this.toCityName = toCityName;
    }

    public Date getTakeOffTime() {
        return takeOffTime;
    }

    public void setTakeOffTime(Date takeOffTime) {
        this.takeOffTime = takeOffTime;
    }

    public Date getLandingtime() {
        return landingtime;
    }

    public void setLandingtime(Date landingtime) {
        this.landingtime = landingtime;
    }

    public String getSourceTravelerId() {
        return sourceTravelerId;
    }

    /**
     * This value is the one addExistDataFilter adds to the user filter, so set it before that
     * call. It is also marked ignore = true, unlike travelername.
     */
    public void setSourceTravelerId(String sourceTravelerId) {
        this.sourceTravelerId = sourceTravelerId;
    }

    public String getTravelername() {
        return travelername;
    }

    public void setTravelername(String travelername) {
        this.travelername = travelername;
    }

    public BigDecimal getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(BigDecimal ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    /**
     * The discount is stored as given; nothing here applies it to ticketPrice or checks its range.
     */
    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public BigDecimal getAirportPrice() {
        return airportPrice;
    }

    public void setAirportPrice(BigDecimal airportPrice) {
        this.airportPrice = airportPrice;
    }

    public BigDecimal getFuelPrice() {
        return fuelPrice;
    }

    public void setFuelPrice(BigDecimal fuelPrice) {
        this.fuelPrice = fuelPrice;
    }

    public BigDecimal getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(BigDecimal refundAmount) {
        this.refundAmount = refundAmount;
    }

    public BigDecimal getEndorsementAmount() {
        return endorsementAmount;
    }

    public void setEndorsementAmount(BigDecimal endorsementAmount) {
        this.endorsementAmount = endorsementAmount;
    }

    public BigDecimal getAssuranceAmount() {
        return assuranceAmount;
    }

    public void setAssuranceAmount(BigDecimal assuranceAmount) {
        this.assuranceAmount = assuranceAmount;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    /**
     * Each fee is a BigDecimal kept as passed, with no scale or rounding and null allowed, and
     * this class never sums the fees.
     */
    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public BigDecimal getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(BigDecimal otherAmount) {
        this.otherAmount = otherAmount;
    }

    public String getItinerarynum() {
        return itinerarynum;
    }

    public void setItinerarynum(String itinerarynum) {
        this.itinerarynum = itinerarynum;
    }

    public Date getItinerarydate() {
        return itinerarydate;
    }

    /**
     * The Date reference is kept, not copied, so changes the caller makes afterwards to the same
     * Date object show here.
     */
    public void setItinerarydate(Date itinerarydate) {
        this.itinerarydate = itinerarydate;
    }

}
