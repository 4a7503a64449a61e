/*
 * Holds shared helpers for converting supplier data: a placeholder order amount, and a reflective
 * lookup of an enum constant by its getKey value that falls back to the constant keyed 9999.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 携程数据转换的公共方法
 */
public class ConvertUtil {

    private static final Log logger = LogFactory.getLog(ConvertUtil.class);

    /**
     * 订单金额初始值：订单同步时服务商还未给出金额(待结算后补充)的占位金额，不是真实金额
     */
    private static final BigDecimal ORDER_AMOUNT_INIT = new BigDecimal("-999999999");

    /**
     * 未知状态的编码
     */
    private static final String UNKNOWN_KEY = "9999";

    private ConvertUtil() {
    }

    public static BigDecimal getOrderAmountInit() {
        return ORDER_AMOUNT_INIT;
    }

    /**
     * 按枚举的 getKey 编码取枚举；没有对应编码时取编码为 9999 的未知枚举，没有未知枚举时返回 null
     */
    public static <E extends Enum<E>> E getEnum(String key, Class<E> enumClass) {
        E unknown = null;
        try {
            // The enum must declare a public getKey method; if it doesn't, the exception is logged
            // and null is returned.
            Method getKey = enumClass.getMethod("getKey");
            for (E e : enumClass.getEnumConstants()) {
                Object enumKey = getKey.invoke(e);
                // The comparison uses equals, so a getKey that returns a non-String never matches
                // the String key. A match returns at once, even if a constant keyed 9999 comes
                // later.
                if (enumKey != null && enumKey.equals(key)) {
                    return e;
                }
                if (UNKNOWN_KEY.equals(enumKey)) {
                    unknown = e;
                }
            }
        } catch (ReflectiveOperationException e) {
            logger.error("商旅集成,携程枚举转换失败:" + enumClass.getName(), e);
        }
        return unknown;
    }
}
