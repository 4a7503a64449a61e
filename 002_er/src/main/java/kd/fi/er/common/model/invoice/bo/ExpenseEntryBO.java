/*
 * Holds one expense detail row as a mutable, serializable bean: amounts and tax data, offset
 * flags, invoice number and code, travel details, and the row's InvoiceItemEntryBO list. Only
 * happenDate is copied on set and on get, and its getter falls back to the current time when it is
 * unset. Every other field, including the other Dates, the lists and the map, is stored and
 * returned as the same reference. toString prints every field, nested list included.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExpenseEntryBO implements Serializable {

    /**
     * Fixed at 1, so Java serialization does not reject streams written before a compatible field
     * change; added fields are left at defaults and removed ones are skipped.
     */
    private static final long serialVersionUID = 1L;

    private Long entryId;//明细主键
    private Long expenseItemId;//费用项目
    private Date happenDate;//发生日期
    private BigDecimal totalAmount;//金额
    private BigDecimal airportConstructionFee;//机建燃油费
    private BigDecimal taxRate;//税率
    private BigDecimal taxAmount;//发票税额
    private BigDecimal notIncludeTaxAmount;//不含税金额
    /**
     * Boxed flags such as this one stay null until set, so unboxing one in a condition throws
     * NullPointerException.
     */
    private Boolean isPriceAndTaxSeperated;//是否价税分离
    private Boolean isOffset;//对冲标识
    private Boolean expenseItemIsOffset;//费用项目对冲
    private Boolean invoiceIsOffset;//发票是否已经红冲
    private String invoiceNoUnion;//发票号码
    private String invoiceCodeUnion;//发票代码
    private Long taxClassCodeId;//税收分类编码
    private String goodName;//商品名称
    private Boolean isSpecialInvoice;//是否专用发票
    private String invoiceType;//原始发票类型
    private BigDecimal offsetAmount;//对冲金额
    private String remark;//备注
    private Map<String, Set<String>> seatGrades;//机票航段使用舱等
    private String startCity;//出发地
    private String endCity;// 目的地
    private List<String> wayToCities;//途经地
    private Date startDate;//起始日期
    private Date endDate;//截止日期
    private List<String> passengers;//乘机人姓名
    /**
     * A primitive long, so an unset currency reads as 0, unlike the boxed ids, which read as null.
     */
    private long entryCurrencyId; //明细币种
    private BigDecimal itemInOutAmount;//收支标准的金额

    /**
     * Starts as an empty list so a new object does not return null here, though the setter accepts
     * null.
     */
    private List<InvoiceItemEntryBO> invoiceItemEntryVOs = new ArrayList<>();

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    /**
     * An unset date yields a fresh Date of the current instant on each call, and that value is not
     * stored, so two calls can differ. A set date is returned as a clone so callers cannot change
     * the field.
     */
    public Date getHappenDate() {
        if(happenDate==null){
            return new Date();
        }
        return (Date)happenDate.clone();
    }

    /**
     * A null argument is ignored, so once set the date cannot be cleared. The clone keeps later
     * changes to the caller's Date out of this object.
     */
    public void setHappenDate(Date happenDate) {
        if(happenDate!=null){
            this.happenDate = (Date)happenDate.clone();
        }

    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getNotIncludeTaxAmount() {
        return notIncludeTaxAmount;
    }

    public void setNotIncludeTaxAmount(BigDecimal notIncludeTaxAmount) {
        this.notIncludeTaxAmount = notIncludeTaxAmount;
    }

    /**
     * Under JavaBeans naming this getter defines a property named isPriceAndTaxSeperated, matching
     * the field name.
     */
    public Boolean getIsPriceAndTaxSeperated() {
        return isPriceAndTaxSeperated;
    }

    public void setIsPriceAndTaxSeperated(Boolean isPriceAndTaxSeperated) {
        this.isPriceAndTaxSeperated = isPriceAndTaxSeperated;
    }

    public Boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(Boolean isOffset) {
        this.isOffset = isOffset;
    }

    public String getInvoiceNoUnion() {
        return invoiceNoUnion;
    }

    public void setInvoiceNoUnion(String invoiceNoUnion) {
        this.invoiceNoUnion = invoiceNoUnion;
    }

    public String getInvoiceCodeUnion() {
        return invoiceCodeUnion;
    }

    public void setInvoiceCodeUnion(String invoiceCodeUnion) {
        this.invoiceCodeUnion = invoiceCodeUnion;
    }


    public Long getTaxClassCodeId() {
        return taxClassCodeId;
    }

    public void setTaxClassCodeId(Long taxClassCodeId) {
        this.taxClassCodeId = taxClassCodeId;
    }

    /**
     * Returns the live list, so adding to it changes this object.
     */
    public List<InvoiceItemEntryBO> getInvoiceItemEntryVOs() {
        return invoiceItemEntryVOs;
    }

    /**
     * Replaces the list by reference; passing null makes the getter return null.
     */
    public void setInvoiceItemEntryVOs(List<InvoiceItemEntryBO> invoiceItemEntryVOs) {
        this.invoiceItemEntryVOs = invoiceItemEntryVOs;
    }

    public String getGoodName() {
        return goodName;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
    }

    public Boolean getIsSpecialInvoice() {
        return isSpecialInvoice;
    }

    public void setIsSpecialInvoice(Boolean isSpecialInvoice) {
        this.isSpecialInvoice = isSpecialInvoice;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Map<String, Set<String>> getSeatGrades() {
        return seatGrades;
    }

    /**
     * Stores the caller's map as is, as the list setters do, so later changes the caller makes
     * show up here.
     */
    public void setSeatGrades(Map<String, Set<String>> seatGrades) {
        this.seatGrades = seatGrades;
    }

    public String getStartCity() {
        return startCity;
    }

    public void setStartCity(String startCity) {
        this.startCity = startCity;
    }

    public String getEndCity() {
        return endCity;
    }

    public void setEndCity(String endCity) {
        this.endCity = endCity;
    }

    public List<String> getWayToCities() {
        return wayToCities;
    }

    public void setWayToCities(List<String> wayToCities) {
        this.wayToCities = wayToCities;
    }

    /**
     * Unlike happenDate, startDate and endDate are kept by reference, so changing the Date passed
     * in or returned also changes this object. Null is stored as given.
     */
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

    public List<String> getPassengers() {
        return passengers;
    }

    public void setPassengers(List<String> passengers) {
        this.passengers = passengers;
    }

    public long getEntryCurrencyId() {
        return entryCurrencyId;
    }

    public void setEntryCurrencyId(long entryCurrencyId) {
        this.entryCurrencyId = entryCurrencyId;
    }

    public BigDecimal getItemInOutAmount() {
        return itemInOutAmount;
    }

    public void setItemInOutAmount(BigDecimal itemInOutAmount) {
        this.itemInOutAmount = itemInOutAmount;
    }

    public Boolean getInvoiceIsOffset() {
        return invoiceIsOffset;
    }

    public void setInvoiceIsOffset(Boolean invoiceIsOffset) {
        this.invoiceIsOffset = invoiceIsOffset;
    }

    public Boolean getExpenseItemIsOffset() {
        return expenseItemIsOffset;
    }

    public void setExpenseItemIsOffset(Boolean expenseItemIsOffset) {
        this.expenseItemIsOffset = expenseItemIsOffset;
    }

    @Override
    public String toString() {
        // Uses the happenDate field, not its getter, so an unset date prints as null rather than
        // the current time. String fields are quoted, and the item list prints through each
        // InvoiceItemEntryBO's own toString.
        return "ExpenseEntryBO{" +
                "entryId=" + entryId +
                ", expenseItemId=" + expenseItemId +
                ", happenDate=" + happenDate +
                ", totalAmount=" + totalAmount +
                ", airportConstructionFee=" + airportConstructionFee +
                ", taxRate=" + taxRate +
                ", taxAmount=" + taxAmount +
                ", notIncludeTaxAmount=" + notIncludeTaxAmount +
                ", isPriceAndTaxSeperated=" + isPriceAndTaxSeperated +
                ", isOffset=" + isOffset +
                ", expenseItemIsOffset=" + expenseItemIsOffset +
                ", invoiceIsOffset=" + invoiceIsOffset +
                ", invoiceNoUnion='" + invoiceNoUnion + '\'' +
                ", invoiceCodeUnion='" + invoiceCodeUnion + '\'' +
                ", taxClassCodeId=" + taxClassCodeId +
                ", goodName='" + goodName + '\'' +
                ", isSpecialInvoice=" + isSpecialInvoice +
                ", invoiceType='" + invoiceType + '\'' +
                ", offsetAmount=" + offsetAmount +
                ", remark='" + remark + '\'' +
                ", seatGrades=" + seatGrades +
                ", startCity='" + startCity + '\'' +
                ", endCity='" + endCity + '\'' +
                ", wayToCities=" + wayToCities +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", passengers=" + passengers +
                ", entryCurrencyId=" + entryCurrencyId +
                ", itemInOutAmount=" + itemInOutAmount +
                ", invoiceItemEntryVOs=" + invoiceItemEntryVOs +
                '}';
    }
}
