/*
 * Collects the values of one invoice head row, plus its detail lines, as plain fields. Each setter
 * stores its argument as given and each getter returns it as stored, with no checks, rounding or
 * copying, so object fields read null until set and primitive ones read 0 or false. The
 * detail-line list is created with the object and has no setter, so lines are added through the
 * list its getter returns. Two helpers derive values instead of storing them: a sort key that
 * sends undated invoices to the end, and a region code built from a domestic/foreign flag. The
 * class is Serializable with a fixed version id.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One invoice head row as the import builds it from the invoice cloud's invoice, before it is
 * written to the bill's invoice entry. It holds its detail lines, which point back to it.
 */
public class InvoiceEntryBO implements Serializable {

    /**
     * Fixed at 1 so a serialized row can still be read after compatible changes to the fields;
     * changing it makes Java serialization reject copies written with the old value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it is null until an entry id is set; callers that unbox it must check for null
     * first.
     */
    private Long entryId;//发票分录ID
    /**
     * Text as given; nothing here checks that it is unique among a bill's rows.
     */
    private String serialNo;//发票流水号
    private String invoiceType;//发票类型
    private String invoiceCode;//发票代码
    private String invoiceNo;//发票号码
    /**
     * The getter hands out this same Date object, and Date is mutable, so changing what it returns
     * changes this row's invoice date too; getInvoiceDateForSort reads the same field.
     */
    private Date invoiceDate;//开票日期
    /**
     * Amounts are BigDecimal and may be null until set. Compare them with compareTo rather than
     * equals, since equals also compares scale and treats 100.0 and 100.00 as different.
     */
    private BigDecimal totalAmount;//价税合计
    private BigDecimal taxAmount;//税额
    /**
     * A single rate, kept apart from the text list in allTaxRate; nothing in this class keeps the
     * two in step, so each must be set on its own.
     */
    private BigDecimal taxRate;//税率
    private BigDecimal invoiceNoTaxAmount;//不含税金额
    /**
     * A comma-separated string that is not split or parsed here, so callers read each rate out
     * themselves.
     */
    private String allTaxRate;//全部税率，如 6,13
    /**
     * Primitive, so it reads 0 when never set and can never be null.
     */
    private int invoiceCount;//发票张数
    private String passengerName;//乘车人
    /**
     * Free text as handed in; no code here builds or parses it.
     */
    private String validateMessage;//校验信息
    private String buyerOrgName;//购买方名称
    private String buyerTaxNo;//购买方税号
    private String buyerAddressPhone;//购买方地址、电话
    private String makeOutCompanyName;//开票方名称
    private String salerTaxNo;//销售方税号
    private String remarkInvoice;//备注
    /**
     * Kept as the text code it arrives with; no mapping to an enum is done here.
     */
    private String checkStatus;//查验状态
    /**
     * Stored as given: no method here adds airConstFee, otherTotalTaxAmount and insurancePremium,
     * so whoever sets those parts must set this sum as well.
     */
    private BigDecimal airportConstructionFee;//民航发展基金+其他税费+保险费
    private BigDecimal airConstFee;//民航发展基金
    private BigDecimal otherTotalTaxAmount;//其他税额合计
    private BigDecimal insurancePremium;//保险费
    private BigDecimal fuelSurcharge;//燃油附加费
    private String from;//起点
    private String to;//终点
    private String flightTrainNums;//航班列车号
    /**
     * startDate and endDate are Date objects, while travelDate, trainTime and airTime below are
     * plain strings; nothing here converts between the two forms.
     */
    private Date startDate;//开始时间
    private Date endDate;//结束时间
    private String seatGrade;//座位等级
    private String startProvince;//出发省
    private String startCity;//出发城市
    private String destProvince;//目的省
    private String destCity;//目的城市
    private String city;//城市
    private String travelDate;//乘车日期
    private String trainTime;//乘车时间
    private String airTime;//空中搬运时间
    /**
     * Flag fields such as this one, invoiceIsChange, red, sequenceNum and the pass-verify pair
     * hold codes as strings, so a value like "1" must be compared with String equals, not by
     * identity or as a number.
     */
    private String transportNote;//是否含客运服务，1是
    private String invoiceIsChange;//是否改签
    private String ticketChanges;//改签标识
    private String endorsement;//签注
    private String invoiceGoodsName;//小票商品名
    private String invoiceAllTaxCode;//税收分类名称
    private Date billCreateTime;//票据创建时间
    /**
     * Boxed Long, null until set, unlike invoiceCurrencyId below.
     */
    private Long uploadSeq;//上传序号
    /**
     * Primitive long, so it can never be null and reads 0 when never set, unlike the boxed ids in
     * this class.
     */
    private long invoiceCurrencyId;//票面金额币种
    private String customerIDNumber;//证件号码后四位
    private String red;//是否红字发票
    private String region;//发票所属区域
    private String personalInvoice;//发票属主标志
    private String sequenceNum;//核验结果是否有序号信息，1有 2无
    private String sequenceNumInfo;//序号信息
    private String passVerifyBuyerName;//事前通验购买方名称，1通过 0不通过
    private String passVerifyBuyerTaxNo;//事前通验购买方税号，1通过 0不通过
    /**
     * The setter keeps the caller's map itself, not a copy, so later changes to that map show up
     * here; it is null until set.
     */
    private Map<String, Object> thirdpartFieldMap;//第三方扩展字段
    /**
     * Boxed Boolean with three states: true, false, or null when never set. Unboxing a null value,
     * as in an if test, throws NullPointerException.
     */
    private Boolean isOffset;//是否抵扣
    /**
     * Like the other amounts, stored as given; nothing here checks it or inOutAmount against
     * totalAmount or taxAmount.
     */
    private BigDecimal offsetAmount;//抵扣金额
    private BigDecimal inOutAmount;//转出金额

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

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

    public Date getInvoiceDate() {
        return invoiceDate;
    }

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

    public BigDecimal getInvoiceNoTaxAmount() {
        return invoiceNoTaxAmount;
    }

    public void setInvoiceNoTaxAmount(BigDecimal invoiceNoTaxAmount) {
        this.invoiceNoTaxAmount = invoiceNoTaxAmount;
    }

    public String getAllTaxRate() {
        return allTaxRate;
    }

    public void setAllTaxRate(String allTaxRate) {
        this.allTaxRate = allTaxRate;
    }

    public void setInvoiceCount(int invoiceCount) {
        this.invoiceCount = invoiceCount;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    public String getBuyerOrgName() {
        return buyerOrgName;
    }

    public void setBuyerOrgName(String buyerOrgName) {
        this.buyerOrgName = buyerOrgName;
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

    public String getMakeOutCompanyName() {
        return makeOutCompanyName;
    }

    public void setMakeOutCompanyName(String makeOutCompanyName) {
        this.makeOutCompanyName = makeOutCompanyName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getRemarkInvoice() {
        return remarkInvoice;
    }

    public void setRemarkInvoice(String remarkInvoice) {
        this.remarkInvoice = remarkInvoice;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public BigDecimal getAirConstFee() {
        return airConstFee;
    }

    public void setAirConstFee(BigDecimal airConstFee) {
        this.airConstFee = airConstFee;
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

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFlightTrainNums() {
        return flightTrainNums;
    }

    public void setFlightTrainNums(String flightTrainNums) {
        this.flightTrainNums = flightTrainNums;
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

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getStartProvince() {
        return startProvince;
    }

    public void setStartProvince(String startProvince) {
        this.startProvince = startProvince;
    }

    public String getStartCity() {
        return startCity;
    }

    public void setStartCity(String startCity) {
        this.startCity = startCity;
    }

    public String getDestProvince() {
        return destProvince;
    }

    public void setDestProvince(String destProvince) {
        this.destProvince = destProvince;
    }

    public String getDestCity() {
        return destCity;
    }

    public void setDestCity(String destCity) {
        this.destCity = destCity;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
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

    public String getTransportNote() {
        return transportNote;
    }

    public void setTransportNote(String transportNote) {
        this.transportNote = transportNote;
    }

    public String getInvoiceIsChange() {
        return invoiceIsChange;
    }

    public void setInvoiceIsChange(String invoiceIsChange) {
        this.invoiceIsChange = invoiceIsChange;
    }

    public String getTicketChanges() {
        return ticketChanges;
    }

    public void setTicketChanges(String ticketChanges) {
        this.ticketChanges = ticketChanges;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    public String getInvoiceGoodsName() {
        return invoiceGoodsName;
    }

    public void setInvoiceGoodsName(String invoiceGoodsName) {
        this.invoiceGoodsName = invoiceGoodsName;
    }

    public String getInvoiceAllTaxCode() {
        return invoiceAllTaxCode;
    }

    public void setInvoiceAllTaxCode(String invoiceAllTaxCode) {
        this.invoiceAllTaxCode = invoiceAllTaxCode;
    }

    public Date getBillCreateTime() {
        return billCreateTime;
    }

    public void setBillCreateTime(Date billCreateTime) {
        this.billCreateTime = billCreateTime;
    }

    public Long getUploadSeq() {
        return uploadSeq;
    }

    public void setUploadSeq(Long uploadSeq) {
        this.uploadSeq = uploadSeq;
    }

    public long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public String getCustomerIDNumber() {
        return customerIDNumber;
    }

    public void setCustomerIDNumber(String customerIDNumber) {
        this.customerIDNumber = customerIDNumber;
    }

    public String getRed() {
        return red;
    }

    public void setRed(String red) {
        this.red = red;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPersonalInvoice() {
        return personalInvoice;
    }

    public void setPersonalInvoice(String personalInvoice) {
        this.personalInvoice = personalInvoice;
    }

    public String getSequenceNum() {
        return sequenceNum;
    }

    public void setSequenceNum(String sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public String getSequenceNumInfo() {
        return sequenceNumInfo;
    }

    public void setSequenceNumInfo(String sequenceNumInfo) {
        this.sequenceNumInfo = sequenceNumInfo;
    }

    public String getPassVerifyBuyerName() {
        return passVerifyBuyerName;
    }

    public void setPassVerifyBuyerName(String passVerifyBuyerName) {
        this.passVerifyBuyerName = passVerifyBuyerName;
    }

    public String getPassVerifyBuyerTaxNo() {
        return passVerifyBuyerTaxNo;
    }

    public void setPassVerifyBuyerTaxNo(String passVerifyBuyerTaxNo) {
        this.passVerifyBuyerTaxNo = passVerifyBuyerTaxNo;
    }

    public Map<String, Object> getThirdpartFieldMap() {
        return thirdpartFieldMap;
    }

    public void setThirdpartFieldMap(Map<String, Object> thirdpartFieldMap) {
        this.thirdpartFieldMap = thirdpartFieldMap;
    }

    public Boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(Boolean isOffset) {
        this.isOffset = isOffset;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public BigDecimal getInOutAmount() {
        return inOutAmount;
    }

    public void setInOutAmount(BigDecimal inOutAmount) {
        this.inOutAmount = inOutAmount;
    }

    /**
     * Primitive flags default to false, so a row built without calling their setters reads as not
     * from the invoice cloud, not deductible, not supplemented, not matched and not an xbrl
     * invoice.
     */
    private boolean isFromInvoiceCloud;//是否来自发票云
    private boolean canBeDeduction;//可抵扣
    private boolean supplement;//是否补录
    private boolean mapExpenseItem;//是否匹配费用项目
    private boolean xbrl;//是否xbrl发票
    /**
     * Created with the object and never reassigned in this class, so it is never null. With no
     * setter, detail lines are added through the list the getter returns.
     */
    private List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>();//发票明细

    public boolean getIsFromInvoiceCloud() {
        return isFromInvoiceCloud;
    }

    public void setIsFromInvoiceCloud(boolean isFromInvoiceCloud) {
        this.isFromInvoiceCloud = isFromInvoiceCloud;
    }

    public boolean isCanBeDeduction() {
        return canBeDeduction;
    }

    public void setCanBeDeduction(boolean canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    public boolean isSupplement() {
        return supplement;
    }

    public void setSupplement(boolean supplement) {
        this.supplement = supplement;
    }

    public boolean isMapExpenseItem() {
        return mapExpenseItem;
    }

    public void setMapExpenseItem(boolean mapExpenseItem) {
        this.mapExpenseItem = mapExpenseItem;
    }

    public boolean isXbrl() {
        return xbrl;
    }

    public void setXbrl(boolean xbrl) {
        this.xbrl = xbrl;
    }

    /**
     * Returns the live list, not a copy: adding, removing or sorting through it changes this row's
     * detail lines directly.
     */
    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    /**
     * 排序用开票日期：没有开票日期的排在最后
     */
    public Date getInvoiceDateForSort() {
        // Long.MAX_VALUE milliseconds is later than any real date, so under an ascending compareTo
        // any dated invoice sorts before an undated one, and two undated invoices compare as
        // equal. A new Date is made on each call, so the sentinel is never shared or stored in the
        // field.
        return invoiceDate != null ? invoiceDate : new Date(Long.MAX_VALUE);
    }

    /**
     * 境内外标识转发票所属区域：没有标识按境内（"0"）
     */
    public String getRegionByFlag(Integer flag) {
        // Reads no field of this object, so the result depends only on the argument. Any Integer
        // becomes its decimal text, so 1 gives "1", 0 gives "0" and null gives "0". No range is
        // checked, so 7 gives "7".
        return flag == null ? "0" : String.valueOf(flag);
    }

    @Override
    public String toString() {
        // Prints only nine fields: entry id, serial number, type, code, number, date, the two
        // amounts and isOffset. Buyer and seller data, route fields and detail lines are left out,
        // and null fields print as "null".
        return "InvoiceEntryBO{entryId=" + entryId + ", serialNo=" + serialNo + ", invoiceType=" + invoiceType
                + ", invoiceCode=" + invoiceCode + ", invoiceNo=" + invoiceNo + ", invoiceDate=" + invoiceDate
                + ", totalAmount=" + totalAmount + ", taxAmount=" + taxAmount + ", isOffset=" + isOffset + "}";
    }
}
