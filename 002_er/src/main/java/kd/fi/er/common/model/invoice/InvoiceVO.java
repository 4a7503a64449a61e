/*
 * A mutable bean for one invoice. It holds the head (numbers, date, amounts, check status, buyer
 * and seller) and the fields of travel tickets (passenger, route, times, fees, change and
 * deduction flags). It also carries links, upload data, and lists of verification results and
 * detail lines. Nested types give the check status codes, a station's province and city, and one
 * verification entry. Every field starts null except personFlag, which starts false. Nothing is
 * validated: each setter stores what it is given.
 */
package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One invoice as the invoice cloud returns it: the head fields, the fields of the travel tickets
 * and the detail lines (items). It is read from the cloud's JSON by property name, so the names
 * here are the names of the reply.
 */
public class InvoiceVO {

    private String serialNo;//发票流水号
    private String invoiceType;//发票类型
    private String invoiceCode;//发票代码
    private String invoiceNo;//发票号码
    /**
     * The invoice date is a Date, while the travel date and times below stay strings in whatever
     * form they were set.
     */
    private Date invoiceDate;//开票日期
    /**
     * Amounts are BigDecimal objects and null until set; compare them with compareTo, since equals
     * also weighs scale, e.g. new BigDecimal("1.0").equals(new BigDecimal("1.00")) is false.
     */
    private BigDecimal totalAmount;//价税合计
    private BigDecimal taxAmount;//税额
    private BigDecimal taxRate;//税率
    private BigDecimal amount;//票价
    /**
     * Holds a code as text; compare it with a CheckStatus value, e.g.
     * "2".equals(CheckStatus.NOT_OK.getValue()) is true for a failed check.
     */
    private String checkStatus;//查验状态，取值见CheckStatus
    /**
     * Free text kept as given; no code here ties it to checkStatus.
     */
    private String validateMessage;//校验信息
    private String buyerName;//购买方名称
    private String buyerTaxNo;//购买方税号
    private String buyerAddressPhone;//购买方地址、电话
    private String salerName;//销售方名称
    private String salerTaxNo;//销售方税号
    private String remark;//备注
    private String passengerName;//乘车人
    private String customerIdentityNum;//证件号码
    private String cardNumber;//身份证号
    /**
     * The route as a single string; it is not split into start and end here.
     */
    private String trip;//行程，如 北京-上海
    private String trainNum;//车次
    private String flightNum;//航班号
    private String seatGrade;//座位等级
    private String seatGradeName;//舱位等级名称
    private String timeGetOn;//上车时间
    private String timeGetOff;//下车时间
    private String mileage;//里程
    private String travelDate;//乘车日期
    private String trainTime;//乘车时间
    private String airTime;//空中搬运时间
    private String place;//城市
    /**
     * These province and city fields are the invoice's own; a ticket's start and end each carry
     * their own pair in StationPosition.
     */
    private String province;//省
    private String city;//市
    /**
     * Null until set, so read its province or city only after a null check.
     */
    private StationPosition departurePosition;//出发地
    private StationPosition destinationPosition;//目的地
    /**
     * These four fees are null when unset, so add them only after a null check or after defaulting
     * to BigDecimal.ZERO.
     */
    private BigDecimal airportConstructionFee;//民航发展基金
    private BigDecimal fuelSurcharge;//燃油附加费
    private BigDecimal otherTotalTaxAmount;//其他税费
    private BigDecimal insurancePremium;//保险费
    private String fillingUnit;//填开单位
    /**
     * ticketChanges and isRevise are stored independently, so one can be set while the other is
     * still null.
     */
    private String ticketChanges;//改签标识，2为改签
    private String isRevise;//是否改签
    private String endorsement;//签注
    private String number;//电子客票号码
    private String printNum;//印刷序号
    private String taxPaidProofNo;//完税凭证号码
    /**
     * Both deduction flags are strings, so a test compares text, e.g. "1".equals(canBeDeduction),
     * not a number.
     */
    private String canBeDeduction;//可抵扣标识，1可以
    private String deductionFlag;//抵扣标识，1可以
    /**
     * A primitive boolean that reads false both when unset and when set to false.
     */
    private boolean personFlag;//是否个人票
    private String type;//红蓝票标识
    /**
     * An Integer, so it may be null; unboxing a null into an int throws NullPointerException.
     */
    private Integer internationalFlag;//境内外标识
    private String xbrlUrl;//xbrl文件地址
    private String originalGraphUrl;//原图地址
    private Date billCreateTime;//票据创建时间
    /**
     * A Long that may be null, with the same unboxing rule as internationalFlag.
     */
    private Long uploadSeq;//上传序号
    /**
     * Each entry pairs a check key with its message; the list is null until set.
     */
    private List<VerifyResultInfo> verifyResult;//事前验真结果
    private Map<String, Object> thirdpartFieldMap;//第三方扩展字段
    /**
     * The detail lines, null until set; an empty list and a null list are different states.
     */
    private List<InvoiceItemVO> items;//发票明细

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it changes this invoice.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Keeps the caller's Date object, so later changes to it show here.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * The raw code, not a CheckStatus; it is null when never set.
     */
    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getTrip() {
        return trip;
    }

    public void setTrip(String trip) {
        this.trip = trip;
    }

    public String getTrainNum() {
        return trainNum;
    }

    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
    }

    public String getFlightNum() {
        return flightNum;
    }

    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getSeatGradeName() {
        return seatGradeName;
    }

    public void setSeatGradeName(String seatGradeName) {
        this.seatGradeName = seatGradeName;
    }

    public String getTimeGetOn() {
        return timeGetOn;
    }

    public void setTimeGetOn(String timeGetOn) {
        this.timeGetOn = timeGetOn;
    }

    public String getTimeGetOff() {
        return timeGetOff;
    }

    public void setTimeGetOff(String timeGetOff) {
        this.timeGetOff = timeGetOff;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public String getTravelDate() {
        return travelDate;
    }

    public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
    }

    public String getTrainTime() {
        return trainTime;
    }

    public void setTrainTime(String trainTime) {
        this.trainTime = trainTime;
    }

    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Returns the held StationPosition; setting its province or city changes this invoice.
     */
    public StationPosition getDeparturePosition() {
        return departurePosition;
    }

    public void setDeparturePosition(StationPosition departurePosition) {
        this.departurePosition = departurePosition;
    }

    public StationPosition getDestinationPosition() {
        return destinationPosition;
    }

    /**
     * Keeps the given object; a later change to it shows here.
     */
    public void setDestinationPosition(StationPosition destinationPosition) {
        this.destinationPosition = destinationPosition;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public String getFillingUnit() {
        return fillingUnit;
    }

    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }

    public String getTicketChanges() {
        return ticketChanges;
    }

    public void setTicketChanges(String ticketChanges) {
        this.ticketChanges = ticketChanges;
    }

    public String getIsRevise() {
        return isRevise;
    }

    public void setIsRevise(String isRevise) {
        this.isRevise = isRevise;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPrintNum() {
        return printNum;
    }

    public void setPrintNum(String printNum) {
        this.printNum = printNum;
    }

    public String getTaxPaidProofNo() {
        return taxPaidProofNo;
    }

    public void setTaxPaidProofNo(String taxPaidProofNo) {
        this.taxPaidProofNo = taxPaidProofNo;
    }

    public String getCanBeDeduction() {
        return canBeDeduction;
    }

    public void setCanBeDeduction(String canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    /**
     * A boolean getter named with "is", as bean rules use for a primitive boolean; the property
     * name stays personFlag.
     */
    public boolean isPersonFlag() {
        return personFlag;
    }

    /**
     * Takes a primitive, so a null Boolean from elsewhere fails when unboxed, before this call
     * runs.
     */
    public void setPersonFlag(boolean personFlag) {
        this.personFlag = personFlag;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * May return null, so test it before assigning to an int.
     */
    public Integer getInternationalFlag() {
        return internationalFlag;
    }

    public void setInternationalFlag(Integer internationalFlag) {
        this.internationalFlag = internationalFlag;
    }

    public String getXbrlUrl() {
        return xbrlUrl;
    }

    public void setXbrlUrl(String xbrlUrl) {
        this.xbrlUrl = xbrlUrl;
    }

    public String getOriginalGraphUrl() {
        return originalGraphUrl;
    }

    public void setOriginalGraphUrl(String originalGraphUrl) {
        this.originalGraphUrl = originalGraphUrl;
    }

    public Date getBillCreateTime() {
        return billCreateTime;
    }

    public void setBillCreateTime(Date billCreateTime) {
        this.billCreateTime = billCreateTime;
    }

    /**
     * May return null; see internationalFlag for the unboxing rule.
     */
    public Long getUploadSeq() {
        return uploadSeq;
    }

    public void setUploadSeq(Long uploadSeq) {
        this.uploadSeq = uploadSeq;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<VerifyResultInfo> getVerifyResult() {
        return verifyResult;
    }

    public void setVerifyResult(List<VerifyResultInfo> verifyResult) {
        this.verifyResult = verifyResult;
    }

    public Map<String, Object> getThirdpartFieldMap() {
        return thirdpartFieldMap;
    }

    public void setThirdpartFieldMap(Map<String, Object> thirdpartFieldMap) {
        this.thirdpartFieldMap = thirdpartFieldMap;
    }

    /**
     * Returns the held list; adding to it changes this invoice's items.
     */
    public List<InvoiceItemVO> getItems() {
        return items;
    }

    /**
     * Stores the given list; the caller and this invoice then share it.
     */
    public void setItems(List<InvoiceItemVO> items) {
        this.items = items;
    }

    /**
     * 查验状态：0 未查验，1 查验通过，2 查验不通过
     */
    public enum CheckStatus {
        /**
         * Codes are kept as text, and there is no lookup by value here, so a status string is
         * matched by comparing it with each getValue.
         */
        UNCHECK("0"),
        OK("1"),
        NOT_OK("2");

        /**
         * Final, so a constant's code cannot change after the enum loads.
         */
        private final String value;

        CheckStatus(String value) {
            this.value = value;
        }

        /**
         * Returns "0", "1" or "2" for UNCHECK, OK and NOT_OK.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * 车站所在省市
     */
    public static class StationPosition {
        /**
         * Both are plain strings, null until set.
         */
        private String province;
        private String city;

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }
    }

    /**
     * 一条事前验真结果：key 为验真项（sequenceNum、verifyBuyerName、verifyBuyerTaxNo），msg 为说明
     */
    public static class VerifyResultInfo {
        /**
         * An entry with a null key or msg is kept as given; nothing checks either.
         */
        private String key;
        private String msg;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Prints the head numbers, date, amounts, check status and items, leaving out ticket, party
     * and fee fields; the items part uses each item's toString, and a null list prints as
     * items=null.
     */
    @Override
    public String toString() {
        return "InvoiceVO{serialNo=" + serialNo + ", invoiceType=" + invoiceType + ", invoiceCode=" + invoiceCode
                + ", invoiceNo=" + invoiceNo + ", invoiceDate=" + invoiceDate + ", totalAmount=" + totalAmount
                + ", taxAmount=" + taxAmount + ", checkStatus=" + checkStatus + ", items=" + items + "}";
    }
}
