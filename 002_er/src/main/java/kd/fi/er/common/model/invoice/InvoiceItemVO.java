/*
 * A mutable bean for one invoice detail line. It holds text fields for the name, tax code, model,
 * unit, plate and passage dates, BigDecimal quantities and amounts, and a map of extra third-party
 * fields. Nothing is checked: a setter stores what it is given, and toString prints a short
 * subset.
 */
package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One detail line of an invoice as the invoice cloud returns it.
 */
public class InvoiceItemVO {

    private String goodsName;//货物或服务名称
    private String goodsCode;//税收分类编码
    private String specModel;//规格型号
    private String unit;//单位
    /**
     * The BigDecimal fields are objects, so each is null until set; unbox or compare them only
     * after a null check.
     */
    private BigDecimal num;//数量
    private BigDecimal unitPrice;//不含税单价
    private BigDecimal detailAmount;//不含税金额
    private BigDecimal taxRate;//税率
    private BigDecimal taxAmount;//税额
    private String zeroTaxRateFlag;//零税率标识
    private String vehPlate;//车牌号
    /**
     * The passage dates stay in whatever string form they were set and are not parsed here.
     */
    private String startDate;//通行日期起
    private String endDate;//通行日期止
    /**
     * Values are typed Object, so callers cast each one to the type they expect.
     */
    private Map<String, Object> thirdpartFieldMap;//第三方扩展字段

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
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

    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns the held map itself, so changes a caller makes to it show in this item.
     */
    public Map<String, Object> getThirdpartFieldMap() {
        return thirdpartFieldMap;
    }

    /**
     * Stores the given map as is; the caller and this item then share it.
     */
    public void setThirdpartFieldMap(Map<String, Object> thirdpartFieldMap) {
        this.thirdpartFieldMap = thirdpartFieldMap;
    }

    /**
     * Prints only name, quantity, amount, tax rate and tax amount; a null field shows as null,
     * e.g. num=null.
     */
    @Override
    public String toString() {
        return "InvoiceItemVO{goodsName=" + goodsName + ", num=" + num + ", detailAmount=" + detailAmount
                + ", taxRate=" + taxRate + ", taxAmount=" + taxAmount + "}";
    }
}
