package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

/**
 * Keeps an operation's option variables in the page cache, so that an operation cancelled for a
 * confirmation can be run again with the same option after the user's answer.
 */
public class OperateOptionUtils {

    private static final String CACHE_PREFIX = "operateoption_";

    private OperateOptionUtils() {
    }

    /**
     * 缓存当前操作的参数
     */
    public static void setCurrentOpration(IPageCache pageCache, OperateOption option, String key) {
        // Only the option's variables are cached, as a JSON map. A later call with the same key
        // overwrites them.
        Map<String, String> variables = new HashMap<>(option.getVariables());
        pageCache.put(CACHE_PREFIX + key, SerializationUtils.toJsonString(variables));
    }

    /**
     * 取回缓存的操作参数
     *
     * @return a new option holding the cached variables; empty when nothing was cached
     */
    @SuppressWarnings("unchecked")
    public static OperateOption getCurrentOpration(IPageCache pageCache, String key) {
        OperateOption option = OperateOption.create();
        String cached = pageCache.get(CACHE_PREFIX + key);
        if (cached != null) {
            // JSON gives the values back as objects. toString turns them back into the strings the
            // option holds, and null stays null.
            Map<String, Object> variables = SerializationUtils.fromJsonString(cached, Map.class);
            variables.forEach((name, value) -> option.setVariableValue(name, value == null ? null : value.toString()));
        }
        return option;
    }
}
