/*
 * Calls extension plug-ins by reflection, and every public entry point funnels into invoke. invoke
 * asks PluginProxy for the plug-ins registered under a code and calls the matching method on each.
 * The two ErExtcaseEnum entry points return the raw results. The two amount entry points take the
 * code and method name as strings and pass a parameter map: one concatenates the returned detail
 * lists, the other sums the returned amounts. An exception thrown inside a plug-in is logged and
 * then rethrown from the callback as KDBizException.
 */
package kd.fi.er.business.ext.helper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;

/**
 * 扩展插件调用入口
 * <p>
 * Calls, on every plug-in registered for an extension case code, the public method of the given
 * name that takes the given number of parameters, and collects the non-null results in plug-in
 * order. A plug-in without such a method is skipped.
 */
public class ErExtHelper {

    private static final Log logger = LogFactory.getLog(ErExtHelper.class);

    /**
     * 以表单视图为参数调用扩展插件
     */
    public static List<Object> invokeExpandPlugin(IFormView view, ErExtcaseEnum extcase) {
        // The view is the only argument, so only plug-in methods with exactly one parameter match.
        return invoke(extcase.getCode(), extcase.getMethod(), view);
    }

    /**
     * 以多个参数调用扩展插件
     */
    public static List<Object> invokeMutiParamsExpandPlugin(ErExtcaseEnum extcase, Object... params) {
        // The varargs array is passed through unchanged. The plug-in method must take
        // params.length parameters, and a call with no params matches only zero-argument methods.
        return invoke(extcase.getCode(), extcase.getMethod(), params);
    }

    /**
     * 扩展插件返回的额度使用明细
     */
    @SuppressWarnings("unchecked")
    public static List<ReimburseAmountDetailBean> invokeExpandAmountDetail(Map<String, Object> param, String code,
                                                                           String method) {
        // Lists are appended in plug-in order. Plug-ins that return 2 and 3 details give 5
        // details, the first plug-in's 2 first. With no plug-ins, or only null results, the list
        // is empty.
        List<ReimburseAmountDetailBean> details = new ArrayList<>();
        for (Object result : invoke(code, method, param)) {
            // Each non-null result is cast without checking to a List of detail beans, so its
            // element type is not verified here.
            details.addAll((List<ReimburseAmountDetailBean>) result);
        }
        return details;
    }

    /**
     * 扩展插件返回的已使用额度合计
     */
    public static BigDecimal invokeExpandAmount(Map<String, Object> param, String code, String method) {
        // Sums every non-null result cast to BigDecimal. Results 10.5 and 4.5 give 15.0, and with
        // no results the sum is BigDecimal.ZERO.
        return invoke(code, method, param).stream().map(result -> (BigDecimal) result)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static List<Object> invoke(String code, String methodName, Object... params) {
        PluginProxy<Object> proxy = PluginProxy.create(null, Object.class, code, null);
        List<Object> results = proxy.callReplace(plugin -> {
            // Matches on name and parameter count only, not on parameter types, so any arguments
            // given must fit the found method's types.
            Method method = findMethod(plugin.getClass(), methodName, params.length);
            if (method == null) {
                // A plug-in without the method contributes null, which the filter below drops. It
                // therefore cannot be told apart from a plug-in whose method returned null.
                return null;
            }
            try {
                return method.invoke(plugin, params);
            } catch (InvocationTargetException e) {
                // Logs the plug-in's own exception, the cause, rather than the reflection wrapper.
                // The KDBizException that follows carries only the cause's message.
                logger.error(String.format("扩展插件%s执行%s失败", plugin.getClass().getName(), methodName), e.getCause());
                throw new KDBizException(e.getCause().getMessage());
            } catch (IllegalAccessException e) {
                throw new KDBizException(e.getMessage());
            }
        });
        // Removes null results while keeping the order of the rest.
        return results.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * getMethods includes inherited public methods. When several methods share the name and count,
     * the choice depends on the order getMethods returns, which Java does not specify.
     */
    private static Method findMethod(Class<?> clazz, String methodName, int paramCount) {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == paramCount) {
                return method;
            }
        }
        return null;
    }
}
