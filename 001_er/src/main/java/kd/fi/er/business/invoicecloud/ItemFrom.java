package kd.fi.er.business.invoicecloud;

/**
 * 费用明细来源（分录字段 itemfrom 的下拉项）
 */
public enum ItemFrom {
    Manual("0"),//手工录入
    InvoiceCloud("1"),//发票云导入
    /**
     * 对公单据（合同、立项）关联生成的分录，与发票云导入同用编码 "1"，两者不在同一单据上出现。
     */
    Relation("1"),
    TripBusiness("3"),//商旅集成
    EntryImport("4");//分录引入

    private final String value;

    ItemFrom(String value) {
        this.value = value;
    }

    /**
     * InvoiceCloud and Relation share "1", so a value maps back to no single constant.
     */
    public String getValue() {
        return value;
    }
}
