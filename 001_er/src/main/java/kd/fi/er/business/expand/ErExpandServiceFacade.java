/*
 * Runs optional extension classes by reflection: a config key is resolved through ErStdConfig.get
 * to a class name, the class is loaded and instantiated on each call, and the named method is
 * invoked with the caller's arguments. The SERVICE_ constants are such keys and the METHOD_
 * constants are the matching method names, which callers pass as a pair to invokeExtService. One
 * shared instance is reached through get(). When no class is configured or a reflection step
 * fails, the error is logged and the call returns FAILD, except in invokeInitNewDataMap, which
 * returns nothing.
 */
package kd.fi.er.business.expand;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 扩展服务调用入口
 *
 */
public class ErExpandServiceFacade {

    private static Log logger = LogFactory.getLog(ErExpandServiceFacade.class);

    /**
     * Created eagerly; with the constructor private, get() always hands out this single instance.
     */
    private static final ErExpandServiceFacade facade = new ErExpandServiceFacade();
    // service
    public static final String SERVICE_PAYAMOUNT_CALC = "ext.service.er.payamountCalc";
    // method
    public static final String METHOD_PAYAMOUNT_CALC = "payamountCalc";

    /**
     * 金额控制
     */
    public static final String SERVICE_AMOUNT_CONTROL = "ext.service.er.amountControl";
    public static final String METHOD_AMOUNT_CONTROL = "amountControl";

    /**
     * 修改收款金额
     */
    public static final String SERVICE_CHANGE_RECIVEAMOUNT = "ext.service.er.changeReciveAmount";
    public static final String METHOD_CHANGE_RECIVEAMOUNT = "changeReciveAmount";

    /**
     * 控制是否开启差旅标准控制
     */
    public static final String SERVICE_ENABLE_TRIPSTRANDCTRL = "ext.service.er.enableTripStandCtrl";
    public static final String METHOD_ENABLE_TRIPSTRANDCTRL = "enableTripStandCtrl";

    /**
     * 收款信息f7
     */
    public static final String SERVICE_RECEIVE_BANKINFOF7 = "ext.service.er.receiveBankInfoF7";
    public static final String METHOD_RECEIVE_BANKINFOF7 = "receiveBankInfoF7";

    /**
     * 移动端切换申请人
     */
    public static final String SERVICE_RECEIVE_SWITCHAPPLIERMOB = "ext.service.er.switchApplierMob";
    public static final String METHOD_RECEIVE_SWITCHAPPLIERMOB = "switchApplierMob";
    /**
     * 移动端账户切换
     */
    public static final String SERVICE_RECEIVE_ACCOUNTSELECTMOB = "ext.service.er.accountSelectMob";
    public static final String METHOD_RECEIVE_ACCOUNTSELECTMOB = "accountSelectMob";
    /**
     * 账户信息行点击
     */
    public static final String SERVICE_RECEIVE_ACCOUNTINFOROWCLICK = "ext.service.er.accountInfoRowClick";
    public static final String METHOD_RECEIVE_ACCOUNTINFOROWCLICK = "accountInfoRowClick";

    /**
     * 修改PC账户切换
     */
    public static final String SERVICE_RECEIVE_FILLBANKINFO_PC = "ext.service.er.fillbankInfoPC";
    public static final String METHOD_RECEIVE_FILLBANKINFO_PC = "fillbankInfoPC";

    /**
     * 修改Mb账户切换
     */
    public static final String SERVICE_RECEIVE_FILLBANKINFO_MB = "ext.service.er.fillbankInfoMB";
    public static final String METHOD_RECEIVE_FILLBANKINFO_MB = "fillbankInfoMB";

    public static final String SERVICE_GET_BILLTYPECODE = "ext.service.er.getBillTypeCode";
    /**
     * Unlike the other pairs, this method name does not mirror its service key, so the configured
     * class must declare extendHandle.
     */
    public static final String METHOD_GET_BILLTYPECODE = "extendHandle";

    /**
     * Joined with a Method's name in invokeTripStdService; for example, a method named calc gives
     * the key IErTripStdService.calc.
     */
    private static final String EXT_SUBFIX = "IErTripStdService.";

    private ErExpandServiceFacade() {
    }

    public static ErExpandServiceFacade get() {
        return facade;
    }

    /**
     * Returned for an unconfigured or failed call; a configured method that itself returns the
     * string "-1" cannot be told apart from a failure.
     */
    public static final String FAILD = "-1";

    /**
     * 调用配置的扩展服务方法，失败时返回 FAILD
     */
    public Object invokeExtService(String servicePath, String methodName,
                                   Object[] params, Class<?>[] paramterTypes) {
        // The config value is a fully qualified class name; a null or blank value means no
        // extension, and the call falls straight through to FAILD.
        String extClazz = ErStdConfig.get(servicePath);

        if (StringUtils.isNotBlank(extClazz)) {
            try {
                Class<?> clazz = Class.forName(extClazz);
                // A new instance is built on every call through the public no-argument
                // constructor, and getMethod needs an exact match, so paramterTypes must equal the
                // declared parameter types rather than the runtime argument classes.
                return clazz.getMethod(methodName, paramterTypes).invoke(clazz.newInstance(),
                        params);

            } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | NoSuchMethodException | SecurityException
                    | InstantiationException e) {
                // Exceptions thrown inside the extension arrive wrapped as
                // InvocationTargetException; they are logged with the method name, and the call
                // then returns FAILD just as an unconfigured one does.
                logger.error(String.format("extService 【%s】 error:", methodName), e);
            }
        }
        return FAILD;
    }

    /**
     * Uses the fixed key ext.service.er and calls initNewDataMap(IFormView, Map) on a new
     * instance. Any return value is dropped, and on a missing configuration or failure only a log
     * line records it.
     */
    public void invokeInitNewDataMap(IFormView view, Map<String, Object> billMap) {
        String servicePath = "ext.service.er";
        String extClazz = ErStdConfig.get(servicePath);

        if (StringUtils.isNotBlank(extClazz)) {
            try {
                Class<?> clazz = Class.forName(extClazz);
                Method method = clazz.getMethod("initNewDataMap", IFormView.class, Map.class);
                method.invoke(clazz.newInstance(), view, billMap);

            } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | NoSuchMethodException | SecurityException
                    | InstantiationException e) {
                logger.error("extService error:", e);
            }
        }
    }

    /**
     * 调用差旅扩展类方法
     */
    public Object invokeTripStdService(Method method, Object[] args, Object... constructorParams) {
        // Each method of the trip standard service has its own key, built from EXT_SUBFIX plus the
        // method name.
        String extServiceName = ErStdConfig.get(EXT_SUBFIX.concat(method.getName()));
        if (StringUtils.isNotBlank(extServiceName)) {
            try {
                Class<?> extCls = Class.forName(extServiceName);

                // The extension must declare a public (DynamicObject, Map) constructor;
                // constructorParams become its arguments, so they must be exactly those two values
                // in that order, or newInstance throws and FAILD is returned.
                Constructor<?> constructor = extCls.getConstructor(DynamicObject.class, Map.class);
                Object extInstance = constructor.newInstance(constructorParams);
                // The lookup uses the same name and parameter types as the given Method, so the
                // extension class needs only to declare a matching public method.
                Method extMethod = extCls.getMethod(method.getName(), method.getParameterTypes());
                return extMethod.invoke(extInstance, args);

            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException
                    | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                logger.error("extService error:", e);
                return FAILD;
            }
        } else {
            return FAILD;
        }
    }
}
