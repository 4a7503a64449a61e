/*
 * Carries the data of one invoice line item: quantity, unit price, tax rate, tax and amounts,
 * goods code and name, offset flags, vehicle plate, zero-rate flag and row number. It also links
 * to an ExpenseEntryBO and an InvoiceEntryBO and keeps a map of extra third-party fields. Every
 * field is set and read through plain accessors with no checks or calculations. Each amount
 * therefore holds exactly what a caller stored, and nothing keeps excludedTaxAmount, taxAmount and
 * totalAmount consistent with one another.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import kd.fi.er.common.model.invoice.merge.ItemEnum;

/**
 * Implements Serializable, so writing an instance out succeeds only if every field value is
 * serializable too, including the two linked entry objects and whatever values sit in
 * thirdpartFieldMap.
 */
public class InvoiceItemEntryBO implements Serializable {

    /**
     * Fixed at 1L; changing it makes streams written with the old value fail to deserialize into
     * this class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Boxed Long, so it stays null until a caller sets it.
     */
    private Long entryId;//发票明细ID
    /**
     * Both linked objects are held by reference, not copied: the setter keeps the object passed
     * in, so later changes made through that object show here.
     */
    private ExpenseEntryBO expenseEntryBO;
    private InvoiceEntryBO invoiceEntryBO;//发票单据

    /**
     * Amounts are BigDecimal so decimal values keep their exact scale; each one is null until set.
     */
    private BigDecimal unitPrice;//不含税单价
    private BigDecimal taxRate;//税率
    private String unit;//单位
    private BigDecimal excludedTaxAmount;//不含税金额
    private BigDecimal taxAmount;//税额
    private BigDecimal totalAmount;//含税金额
    private String specModel;//规格型号
    private String goodsCode;//商品代码
    /**
     * Long id kept beside the string goodsCode; the class does not tie the two together, so
     * callers must set both themselves.
     */
    private Long goodsCodeId;//商品代码
    private String gootsName;  //货物或服务名称
    private Long expenseItemId;
    private ItemEnum itemEnum;//明细来源
    /**
     * Boolean wrapper with three states: null when never set, true or false.
     */
    private Boolean isOffset;//冲销类型
    private Boolean invoiceCloudOffset;
    /**
     * Not derived from the other amounts; it holds only what setOffsetAmount was given.
     */
    private BigDecimal offsetAmount;  //冲销金额
    private BigDecimal num;  //数量

    private String vehPlate; //车牌号
    private String zeroTaxRateFlag;//零税率标识

    /**
     * Primitive int, so it reads 0 until set rather than null.
     */
    private int rowIndex;//行号

    /**
     * Null until set.
     */
    private Map<String,Object> thirdpartFieldMap;   // 第三方添加的系统本身没有的字段名和数据


    public String getGootsName() {
        return gootsName;
    }

    public void setGootsName(String gootsName) {
        this.gootsName = gootsName;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public ExpenseEntryBO getExpenseEntryBO() {
        return expenseEntryBO;
    }

    public void setExpenseEntryBO(ExpenseEntryBO expenseEntryBO) {
        this.expenseEntryBO = expenseEntryBO;
    }

    public InvoiceEntryBO getInvoiceEntryBO() {
        return invoiceEntryBO;
    }

    public void setInvoiceEntryBO(InvoiceEntryBO invoiceEntryBO) {
        this.invoiceEntryBO = invoiceEntryBO;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getExcludedTaxAmount() {
        return excludedTaxAmount;
    }

    public void setExcludedTaxAmount(BigDecimal excludedTaxAmount) {
        this.excludedTaxAmount = excludedTaxAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public Boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(Boolean isOffset) {
        this.isOffset = isOffset;
    }

    public Boolean getInvoiceCloudOffset() {
        return invoiceCloudOffset;
    }

    public void setInvoiceCloudOffset(Boolean invoiceCloudOffset) {
        this.invoiceCloudOffset = invoiceCloudOffset;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public Long getGoodsCodeId() {
        return goodsCodeId;
    }

    public void setGoodsCodeId(Long goodsCodeId) {
        this.goodsCodeId = goodsCodeId;
    }

    public ItemEnum getItemEnum() {
        return itemEnum;
    }

    public void setItemEnum(ItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    public Map<String, Object> getThirdpartFieldMap() {
        return thirdpartFieldMap;
    }

    /**
     * Keeps the map passed in, and the getter hands back that same map, so entries added through
     * any holder are seen by all of them.
     */
    public void setThirdpartFieldMap(Map<String, Object> thirdpartFieldMap) {
        this.thirdpartFieldMap = thirdpartFieldMap;
    }

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    @Override
    public String toString() {
        // Lists every field except expenseEntryBO and invoiceEntryBO, so the text shows only this
        // line's own values; string fields are wrapped in single quotes and nulls print as null.
        return "InvoiceItemEntryBO{" +
                "entryId=" + entryId +
                ", unitPrice=" + unitPrice +
                ", taxRate=" + taxRate +
                ", unit='" + unit + '\'' +
                ", excludedTaxAmount=" + excludedTaxAmount +
                ", taxAmount=" + taxAmount +
                ", totalAmount=" + totalAmount +
                ", specModel='" + specModel + '\'' +
                ", goodsCode='" + goodsCode + '\'' +
                ", goodsCodeId=" + goodsCodeId +
                ", gootsName='" + gootsName + '\'' +
                ", expenseItemId=" + expenseItemId +
                ", itemEnum=" + itemEnum +
                ", isOffset=" + isOffset +
                ", invoiceCloudOffset=" + invoiceCloudOffset +
                ", offsetAmount=" + offsetAmount +
                ", num=" + num +
                ", vehPlate='" + vehPlate + '\'' +
                ", zeroTaxRateFlag='" + zeroTaxRateFlag + '\'' +
                ", rowIndex=" + rowIndex +
                ", thirdpartFieldMap=" + thirdpartFieldMap +
                '}';
    }
}
