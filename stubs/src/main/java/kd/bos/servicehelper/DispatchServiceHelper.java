// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper;

import kd.bos.mservice.webapi.OperationWebApi;
import standin.Dispatch;

/**
 * Calls services of other applications (cashier, payables, invoices, workflow, integration...): they
 * are not here, so they answer empty unless one is registered with standin.Dispatch. The platform's
 * own operation web API answers.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String method, Object... args) {
        return Dispatch.call(cloudId + "." + appId, serviceName, method, args);
    }

    public static Object invokeBOSService(String appId, String serviceName, String method, Object... args) {
        if (OperationWebApi.class.getSimpleName().equals(serviceName)) {
            if (method.equals("save")) {
                return OperationWebApi.save((String) args[0], String.valueOf(args[1]));
            }
            if (method.equals("executeOperationForWeb")) {
                return OperationWebApi.executeOperationForWeb((String) args[0], (String) args[1], String.valueOf(args[2]));
            }
        }
        return Dispatch.call(appId, serviceName, method, args);
    }
}
