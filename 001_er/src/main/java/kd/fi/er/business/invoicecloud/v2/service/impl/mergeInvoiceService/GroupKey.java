/*
 * Value key for hash-based grouping. equals compares code, type and item id by equality but
 * compares tax rate with compareTo, and hashCode mirrors this by hashing the rate with trailing
 * zeros stripped. The fields can change through setters, so a key must not be modified while it
 * sits in a map or set.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.math.BigDecimal;

/**
 * 发票明细合并为费用明细时的分组键：商品编码、发票类型、费用项目和税率相同的明细合为一行。
 * 税率按数值比较，忽略精度差异。
 */
public class GroupKey {

    protected String goodCode;
    protected String invoiceType;
    protected Long itemId;
    protected BigDecimal taxRate;

    public String getGoodCode() {
        return goodCode;
    }

    public void setGoodCode(String goodCode) {
        this.goodCode = goodCode;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (goodCode == null ? 0 : goodCode.hashCode());
        result = prime * result + (invoiceType == null ? 0 : invoiceType.hashCode());
        result = prime * result + (itemId == null ? 0 : itemId.hashCode());
        // Stripping the zeros makes 0.130 and 0.13 hash alike, matching equals, where compareTo
        // treats them as equal. Without it, equal keys could land in different buckets.
        result = prime * result + (taxRate == null ? 0 : taxRate.stripTrailingZeros().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            // Using getClass rather than instanceof keeps subclasses from equalling a GroupKey,
            // which keeps equals symmetric.
            return false;
        }
        GroupKey other = (GroupKey) obj;
        if (goodCode == null ? other.goodCode != null : !goodCode.equals(other.goodCode)) {
            return false;
        }
        if (invoiceType == null ? other.invoiceType != null : !invoiceType.equals(other.invoiceType)) {
            return false;
        }
        if (itemId == null ? other.itemId != null : !itemId.equals(other.itemId)) {
            return false;
        }
        if (taxRate == null) {
            return other.taxRate == null;
        }
        return other.taxRate != null && taxRate.compareTo(other.taxRate) == 0;
    }
}
