package kd.fi.er.common.utils;

import java.util.Collection;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

/**
 * Small helpers shared by the expense module: joining values and converting objects to and from
 * JSON text.
 */
public class Er {

    /**
     * Joins the string forms of the values with the separator, "" for an empty collection.
     */
    public static String join(Collection<?> values, String separator) {
        // String.valueOf turns null elements into "null". A null collection throws
        // NullPointerException.
        return values.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static String objToJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * Parses the JSON text into the given type, null for blank text.
     */
    public static <T> T jsonToObj(String json, Class<T> clazz) {
        // Whitespace-only text also returns null and never reaches the parser.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }
}
