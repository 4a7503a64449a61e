// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.data;

import java.util.Map;

public class ParameterHelper {
    public static Map<String, Object> getListOptions(Object value, Object value2, Object value3, Object value4) {
        return new java.util.LinkedHashMap<>();
    }
}
