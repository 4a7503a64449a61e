package kd.fi.er.business.servicehelper.invoice;

import kd.bos.dataentity.resource.ResManager;

/**
 * 商旅订单发票类型: the invoice type codes of the travel order and invoice apply bills
 * ("invoicetype"), with their names as Brief pairs them with the brief names.
 */
public enum InvoiceType {

    /** 增值税普通发票 */
    type1("0"),
    /** 增值税专用发票 */
    type2("1"),
    /** 增值税电子普通发票 */
    type3("2"),
    /** 机票行程单 */
    type4("3");

    private final String value;

    /**
     * The stored code is this string, not the ordinal, so reordering constants is harmless.
     */
    InvoiceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The name is loaded on each call, so it follows the current language. */
    public String getName() {
        // The default branch covers type4, so a new constant not added here would get the 机票行程单
        // name.
        switch (this) {
            case type1:
                return ResManager.loadKDString("增值税普通发票", "Brief_9", "fi-er-business");
            case type2:
                return ResManager.loadKDString("增值税专用发票", "Brief_10", "fi-er-business");
            case type3:
                return ResManager.loadKDString("增值税电子普通发票", "InvoiceType_2", "fi-er-business");
            default:
                return ResManager.loadKDString("机票行程单", "Brief_11", "fi-er-business");
        }
    }

    /**
     * 根据发票类型值获取发票类型名称
     *
     * @param value 发票类型值
     * @return 发票类型名称，未找到时为null
     */
    public static String getInvoiceTypeNameByValue(String value) {
        for (InvoiceType type : values()) {
            // Comparing from the constant's side makes a null value return null instead of
            // throwing.
            if (type.value.equals(value)) {
                return type.getName();
            }
        }
        return null;
    }
}
