// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

/** Application parameters, kept per application and organisation (as saved; none at start). */
public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    private static String key(String appId, Long orgId) {
        return appId + "/" + orgId;
    }

    /** A new host process (the runner): no parameters saved. */
    public static void clear() {
        PARAMS.clear();
    }

    /**
     * Ignores viewType and actBookId, which the platform also keys parameters by.
     */
    public static void saveAppParameter(String appId, String viewType, Long orgId, Long actBookId, Map<String, Object> params) {
        PARAMS.computeIfAbsent(key(appId, orgId), k -> new LinkedHashMap<>()).putAll(params);
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return new LinkedHashMap<>(PARAMS.getOrDefault(key(param.getAppId(), param.getOrgId()), Map.of()));
    }
}
