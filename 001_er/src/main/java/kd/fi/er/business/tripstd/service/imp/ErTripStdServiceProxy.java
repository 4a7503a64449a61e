/*
 * Wraps an IErTripStdService in a JDK dynamic proxy. Every call is first offered to the extension
 * facade, together with the bill data and the extra map. The call falls through to the wrapped
 * standard implementation only when the facade answers with its FAILD marker. Build the handler
 * with a constructor, then use the object returned by getInstance.
 */
package kd.fi.er.business.tripstd.service.imp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.tripstd.service.IErTripStdService;

/**
 * 差旅标准服务代理：方法配置了扩展类(IErTripStdService.方法名)时调用扩展类，否则调用标准实现。
 */
public class ErTripStdServiceProxy implements InvocationHandler {

    private final IErTripStdService target;

    private final DynamicObject dataEntity;

    private final Map<String, Object> extMap;

    public ErTripStdServiceProxy(IErTripStdService target, DynamicObject dataEntity) {
        // Uses an empty map when the caller has no extra parameters for the extension.
        this(target, dataEntity, new HashMap<>(0));
    }

    public ErTripStdServiceProxy(IErTripStdService target, DynamicObject dataEntity, Map<String, Object> extMap) {
        this.target = target;
        this.dataEntity = dataEntity;
        this.extMap = extMap;
    }

    public IErTripStdService getInstance() {
        return (IErTripStdService) Proxy.newProxyInstance(IErTripStdService.class.getClassLoader(),
                new Class<?>[] { IErTripStdService.class }, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Any result other than the FAILD marker, null included, is returned as the extension's
        // answer.
        Object result = ErExpandServiceFacade.get().invokeTripStdService(method, args, dataEntity, extMap);
        if (!ErExpandServiceFacade.FAILD.equals(result)) {
            return result;
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrows the standard implementation's own exception instead of the reflection
            // wrapper, so callers see the same exceptions as with a direct call.
            throw e.getCause();
        }
    }
}
