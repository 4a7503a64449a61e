// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.sysint.servicehelper;

import java.util.Map;

public class SysIntegrationServiceHelper {
    public static Map<String, String> getInternalData(long value, String entityType, Object value2, Object value3, Object value4) {
        return new java.util.LinkedHashMap<>();
    }
}
