/*
 * Plain data holder on top of AbstractCheckingBillInvoiceModel, with no logic beyond getters and
 * setters. Fields tagged with @KDTripField carry an alias naming the matching invoice field, such
 * as realOrderId to invoicecode and imageAddress to downloadurl. productType and billNo are tagged
 * with ignore = true, and untagged fields carry no alias.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripField;

public class FlightItineraryImageAndTrainImageModel extends AbstractCheckingBillInvoiceModel  {

    private String  productTypeName;
    /**
     * Tagged with ignore = true like billNo; the alias repeats the field name.
     */
    @KDTripField(alias = "productType", ignore = true)
    private Integer productType;
    private Integer imageType;
    private String imageTypeName;
    private String consumpDetailId;
    private String orderId;   // 对方单据编号
    private Date   travelTime;
    private String arriveTime;
    /**
     * Start and arrival places map to invoicefromcity and invoicetocity.
     */
    @KDTripField(alias = "invoicefromcity")
    private String startAddress;
    @KDTripField(alias = "invoicetocity")
    private String arriveAddress;
    private String productLevel;
    private String shiftNo;   // 航班号 火车车次
    private String finallySupplyName;
    /**
     * This field, not orderId, is the one aliased to invoicecode.
     */
    @KDTripField(alias = "invoicecode")
    private String realOrderId;     // 真实订单号
    /**
     * Tagged without an alias, unlike the other annotated fields.
     */
    @KDTripField
    private BigDecimal ticketTotalPrice; //总价
    private String passengerOutStaffNo;
    /**
     * Mapped to the singular alias passengername.
     */
    @KDTripField(alias = "passengername")
    private String passengersName;
    /**
     * Mapped to invoiceno.
     */
    @KDTripField(alias = "invoiceno")
    private String otherNo;
    /**
     * Kept as a String although ticketTotalPrice is a BigDecimal; it is the field aliased to
     * totalamount, and no numeric conversion happens in this class.
     */
    @KDTripField(alias = "totalamount")
    private String ticketTotalMoney; //该笔交易金额
    private String fileName;
    /**
     * Mapped to downloadurl.
     */
    @KDTripField(alias = "downloadurl")
    private String imageAddress;
    private String isReimburseVoucher;
    /**
     * Ignored like productType; its getter and setter are its only accessors.
     */
    @KDTripField(alias = "billNo", ignore = true)
    private String billNo;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public void setProductTypeName(String productTypeName) {
        this.productTypeName = productTypeName;
    }

    /**
     * Integer, so an unset value comes back as null rather than 0.
     */
    public Integer getProductType() {
        return productType;
    }

    public void setProductType(Integer productType) {
        this.productType = productType;
    }

    public Integer getImageType() {
        return imageType;
    }

    public void setImageType(Integer imageType) {
        this.imageType = imageType;
    }

    public String getImageTypeName() {
        return imageTypeName;
    }

    public void setImageTypeName(String imageTypeName) {
        this.imageTypeName = imageTypeName;
    }

    public String getConsumpDetailId() {
        return consumpDetailId;
    }

    public void setConsumpDetailId(String consumpDetailId) {
        this.consumpDetailId = consumpDetailId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public Date getTravelTime() {
        return travelTime;
    }

    public void setTravelTime(Date travelTime) {
        this.travelTime = travelTime;
    }

    public String getArriveTime() {
        return arriveTime;
    }

    public void setArriveTime(String arriveTime) {
        this.arriveTime = arriveTime;
    }


    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getArriveAddress() {
        return arriveAddress;
    }

    public void setArriveAddress(String arriveAddress) {
        this.arriveAddress = arriveAddress;
    }

    public String getProductLevel() {
        return productLevel;
    }

    public void setProductLevel(String productLevel) {
        this.productLevel = productLevel;
    }

    public String getShiftNo() {
        return shiftNo;
    }

    public void setShiftNo(String shiftNo) {
        this.shiftNo = shiftNo;
    }

    public String getFinallySupplyName() {
        return finallySupplyName;
    }

    public void setFinallySupplyName(String finallySupplyName) {
        this.finallySupplyName = finallySupplyName;
    }

    public String getRealOrderId() {
        return realOrderId;
    }

    public void setRealOrderId(String realOrderId) {
        this.realOrderId = realOrderId;
    }

    /**
     * No default is assigned, so this returns null until set.
     */
    public BigDecimal getTicketTotalPrice() {
        return ticketTotalPrice;
    }

    public void setTicketTotalPrice(BigDecimal ticketTotalPrice) {
        this.ticketTotalPrice = ticketTotalPrice;
    }

    public String getPassengerOutStaffNo() {
        return passengerOutStaffNo;
    }

    public void setPassengerOutStaffNo(String passengerOutStaffNo) {
        this.passengerOutStaffNo = passengerOutStaffNo;
    }

    public String getOtherNo() {
        return otherNo;
    }

    public void setOtherNo(String otherNo) {
        this.otherNo = otherNo;
    }

    /**
     * Returns the raw text as set; a caller needing an amount must parse it.
     */
    public String getTicketTotalMoney() {
        return ticketTotalMoney;
    }

    public void setTicketTotalMoney(String ticketTotalMoney) {
        this.ticketTotalMoney = ticketTotalMoney;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getImageAddress() {
        return imageAddress;
    }

    public void setImageAddress(String imageAddress) {
        this.imageAddress = imageAddress;
    }

    public String getIsReimburseVoucher() {
        return isReimburseVoucher;
    }

    public void setIsReimburseVoucher(String isReimburseVoucher) {
        this.isReimburseVoucher = isReimburseVoucher;
    }

    /**
     * Backs the passengername alias.
     */
    public String getPassengersName() {
        return passengersName;
    }

    public void setPassengersName(String passengersName) {
        this.passengersName = passengersName;
    }
}
