/*
 * Holds a fixed set of invoice summary entries, each pairing an invoice type name with a summary
 * name and a string code, and looks up codes through those entries. All names come from localized
 * resources and are resolved once, when the static constants are initialized.
 * getValueByInvoiceSetting turns an invoice type code and a summary code into names, then looks up
 * the code of the entry that has that exact name pair. Both lookups scan the public constants by
 * reflection and return the first match. Any exception is logged and turned into a null result.
 */
package kd.fi.er.business.servicehelper.invoice;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 发票摘要配置
 */
public class Brief {
    private static final Log logger = LogFactory.getLog(Brief.class);

    /**
     * Each constant's name pair is unique among the constants shown, so a pair lookup can match at
     * most one of them. The codes "0" to "11" and "16" are also unique, so a code lookup finds a
     * single entry.
     */
    public static final Brief brief0 = new Brief(getTaxInvoice(), getBriefNamePlaneHotelFee(), "0");

    public static final Brief brief1 = new Brief(getTaxInvoice(), getBriefNamePlaneFee(), "1");

    public static final Brief brief2 = new Brief(getTaxInvoice(), getBriefNameRefurndFee(), "2");

    public static final Brief brief3 = new Brief(getTaxInvoice(), getBriefNameProxyServiceFee(), "3");

    public static final Brief brief4 = new Brief(getTaxInvoice(), getBriefNamePlaneSignFee(), "4");

    public static final Brief brief5 = new Brief(getTaxInvoice(), getBriefNamePlaneCarFee(), "5");

    public static final Brief brief6 = new Brief(getTaxInvoice(), getBriefNameTripServiceFee(), "6");

    /**
     * The same summary name can appear under different invoice types with different codes: the
     * trip service fee is "6" under the ordinary VAT invoice and "7" under the special VAT
     * invoice.
     */
    public static final Brief brief7 = new Brief(getSpecialInvoice(), getBriefNameTripServiceFee(), "7");

    public static final Brief brief8 = new Brief(getSpecialInvoice(), getBriefNameProxyServiceFee(), "8");

    public static final Brief brief9 = new Brief(getSpecialInvoice(), getBriefNameProxyHotelFee(), "9");

    public static final Brief brief10 = new Brief(getTaxInvoice(), getBriefNameSafeFee(), "10");

    public static final Brief brief11 = new Brief(getItinerarylInvoice(), getBriefNamePlaneFee(), "11");

    public static final Brief brief16 = new Brief(getSpecialInvoice(), getBriefNameProxyVehicleFee(), "16");

    /**
     * Set only by the private constructor and exposed through getters without setters, so each
     * constant keeps its values for the life of the class.
     */
    private String invoiceName;
    private String briefName;
    private String value;

    private Brief(String invoiceName, String briefName, String value) {
        this.invoiceName = invoiceName;
        this.briefName = briefName;
        this.value = value;
    }

    /**
     * 根据发票类型值和发票摘要编码获取摘要值
     *
     * @param invocieTypeValue 发票类型值
     * @param briefValue       发票摘要编码
     * @return 摘要值，未找到时为null
     */
    public static String getValueByInvoiceSetting(String invocieTypeValue, String briefValue) {
        // Chains two reverse lookups. For example, a summary code of "8" first resolves to the
        // proxy service fee name. If the type code resolves to the special VAT invoice name, "8"
        // comes back. If it resolves to the ordinary VAT invoice name, "3" comes back (brief3). If
        // either name is not found, the result is null.
        return getValueByInvoiceNameAndBriefName(InvoiceType.getInvoiceTypeNameByValue(invocieTypeValue), getBriefNameByValue(briefValue));
    }

    /**
     * 根据发票摘要编码获取发票摘要名称
     *
     * @param value 发票摘要编码
     * @return 发票摘要名称，未找到时为null
     */
    private static String getBriefNameByValue(String value) {

        try {
            // getFields returns only public fields, so the private logger is skipped and every
            // field visited is a static Brief constant; that is why field.get(null) works with no
            // instance. The getters are called reflectively by name, so renaming them breaks this
            // lookup.
            Field[] fields = Brief.class.getFields();
            Method getBriefName = Brief.class.getMethod("getBriefName");
            Method getValue = Brief.class.getMethod("getValue");
            for (Field field : fields) {
                Object breif = field.get(null);
                // A null value throws here; the exception is caught below and the method returns
                // null.
                if (value.equals(getValue.invoke(breif))) {
                    return (String) getBriefName.invoke(breif);
                }
            }
        } catch (Exception e) {
            // Every reflection or comparison failure ends up here, so callers only ever see a null
            // result, never an exception.
            logger.error(e);
        }
        return null;

    }

    /**
     * 根据发票摘要、发票类型,获取摘要值，invoiceName, briefName唯一标识
     */

    public static String getValueByInvoiceNameAndBriefName(String invoiceName, String briefName) {

        try {
            Field[] fields = Brief.class.getFields();
            Method getInvocieName = Brief.class.getMethod("getInvoiceName");
            Method getBriefName = Brief.class.getMethod("getBriefName");
            Method getValue = Brief.class.getMethod("getValue");
            for (Field field : fields) {
                Object breif = field.get(null);

                // Both names must match. If briefName is null and an entry's invoice name matches,
                // the resulting exception is caught and null is returned. An invoice name with no
                // match simply ends the loop with null.
                if (invoiceName.equals(getInvocieName.invoke(breif)) && briefName.equals(getBriefName.invoke(breif))) {
                    return (String) getValue.invoke(breif);
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }

        return null;
    }

    public String getInvoiceName() {
        return invoiceName;
    }

    public String getBriefName() {
        return briefName;
    }

    public String getValue() {
        return value;
    }

    /**
     * In the code shown, these name helpers are called only from the constant initializers above,
     * so their resource text is fixed at class initialization.
     */
    private static String getTaxInvoice() {
        return ResManager.loadKDString("增值税普通发票", "Brief_9", "fi-er-business");
    }

    private static String getSpecialInvoice() {

        return ResManager.loadKDString("增值税专用发票", "Brief_10", "fi-er-business");
    }

    private static String getItinerarylInvoice() {

        return ResManager.loadKDString("机票行程单", "Brief_11", "fi-er-business");
    }

    private static String getBriefNamePlaneFee() {
        return ResManager.loadKDString("机票费", "Brief_1", "fi-er-business");
    }

    private static String getBriefNameProxyVehicleFee() {
        return ResManager.loadKDString("代订用车费", "Brief_12", "fi-er-business");
    }

    private static String getBriefNamePlaneHotelFee() {
        return ResManager.loadKDString("机票住宿费", "Brief_0", "fi-er-business");
    }

    private static String getBriefNamePlaneSignFee() {
        return ResManager.loadKDString("机票签证费", "Brief_4", "fi-er-business");
    }

    private static String getBriefNamePlaneCarFee() {
        return ResManager.loadKDString("机票用车费", "Brief_5", "fi-er-business");
    }

    private static String getBriefNameRefurndFee() {
        return ResManager.loadKDString("退票费", "Brief_2", "fi-er-business");
    }

    private static String getBriefNameProxyServiceFee() {
        return ResManager.loadKDString("代理服务费", "Brief_3", "fi-er-business");
    }

    private static String getBriefNameProxyHotelFee() {
        return ResManager.loadKDString("代订住宿费", "Brief_7", "fi-er-business");
    }

    private static String getBriefNameTripServiceFee() {
        return ResManager.loadKDString("商旅服务费", "Brief_6", "fi-er-business");
    }

    private static String getBriefNameSafeFee() {
        return ResManager.loadKDString("保险费", "Brief_8", "fi-er-business");
    }

}
