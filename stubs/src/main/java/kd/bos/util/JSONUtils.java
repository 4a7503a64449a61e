// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;

/** JSON text of maps. */
public class JSONUtils {
    public static String toString(Map<String, Object> params) {
        return JSON.toJSONString(params);
    }
}
