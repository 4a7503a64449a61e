/*
 * Plain mutable holder for the values gathered for one entry row: amounts, tax rate, airport
 * construction fee, the unionInvoiceCode and unionInvoiceNo strings, and a seat grade map. It has
 * no logic beyond getters, setters and a string form.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * describe: 用于存储修改的发票的实体
 */
public class AdjusetItemEntryBO {

    /**
     * Identifies the entry row these values belong to; it stays null until set.
     */
    private Long entryId;
    private BigDecimal totalAmount;
    private BigDecimal taxAmount;
    private BigDecimal excludeTaxAmount;
    private String unionInvoiceCode;
    private String unionInvoiceNo;
    /**
     * The BigDecimal fields default to null, not zero, so callers must check them before doing
     * arithmetic.
     */
    private BigDecimal airportConstructionFee;
    private BigDecimal taxRate;

    // 这里用于存储购票舱位和仓位的信息
    private Map<String,Set<String>> seatGrade = new HashMap<>(4);

    /**
     * seatGrade starts as an empty map, so getSeatGrade returns non-null unless setSeatGrade is
     * given null.
     */
    public AdjusetItemEntryBO() {
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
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

    public BigDecimal getExcludeTaxAmount() {
        return excludeTaxAmount;
    }

    public void setExcludeTaxAmount(BigDecimal excludeTaxAmount) {
        this.excludeTaxAmount = excludeTaxAmount;
    }

    public String getUnionInvoiceCode() {
        return unionInvoiceCode;
    }

    public void setUnionInvoiceCode(String unionInvoiceCode) {
        this.unionInvoiceCode = unionInvoiceCode;
    }

    public String getUnionInvoiceNo() {
        return unionInvoiceNo;
    }

    public void setUnionInvoiceNo(String unionInvoiceNo) {
        this.unionInvoiceNo = unionInvoiceNo;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Returns the live map, so callers that add keys change this object directly.
     */
    public Map<String, Set<String>> getSeatGrade() {
        return seatGrade;
    }

    /**
     * Replaces the map reference; passing null makes later getSeatGrade calls return null.
     */
    public void setSeatGrade(Map<String, Set<String>> seatGrade) {
        this.seatGrade = seatGrade;
    }

    @Override
    public String toString() {
        // seatGrade is left out of the string form.
        return "AdjusetItemEntryBO{" +
                "entryId=" + entryId +
                ", totalAmount=" + totalAmount +
                ", taxAmount=" + taxAmount +
                ", excludeTaxAmount=" + excludeTaxAmount +
                ", unionInvoiceCode='" + unionInvoiceCode + '\'' +
                ", unionInvoiceNo='" + unionInvoiceNo + '\'' +
                ", airportConstructionFee=" + airportConstructionFee +
                ", taxRate=" + taxRate +
                '}';
    }
}
