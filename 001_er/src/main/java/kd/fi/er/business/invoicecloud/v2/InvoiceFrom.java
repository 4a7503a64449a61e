package kd.fi.er.business.invoicecloud.v2;

/**
 * 发票来源（发票分录字段 invoicefrom 的下拉项）
 */
public enum InvoiceFrom {
    InvoiceCloud("1"),//发票云
    ORC("2"),//识别录入
    TripBusiness("3"),//商旅集成
    PurReceipt("4");//采购商城发票签收

    /**
     * The code stored in invoicefrom; compare against this, not the constant name.
     */
    private final String value;

    InvoiceFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
