// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    public static void saveAppParameter(Object value, Object value2, Object value3, Object value4, Map<String, Object> paramCacheMap) {
    }
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return null;
    }
}
