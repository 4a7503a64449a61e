/*
 * Adds every field of a bill entity to the field keys an operation preloads. A per-thread cache
 * flag, keyed by entity name plus operation key, stops the same fields from being added twice in
 * one thread. When the operation key is missing or blank, the flag is not checked and all fields
 * are added on every call.
 */
package kd.fi.er.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class OperateUtils {
    private static final Log logger = LogFactory.getLog(OperateUtils.class);

    /**
     * 预加载某张表的所有字段
     *
     * @param e              PreparePropertiesEventArgs
     * @param billEntityType 来源表实体
     * @param operateMeta    操作
     */
    public static void addAllFields(PreparePropertysEventArgs e, MainEntityType billEntityType,
                                    Map<String, Object> operateMeta) {
        if (billEntityType == null) {
            return;
        }

        String operateKey = getOperateKey(operateMeta);
        // The format pads each part to a minimum width, so entity "er_bill" with key "save" gives
        // "er_billsave".
        String cacheKey = String.format("%1s%2s", billEntityType.getName(), operateKey);
        // 如果缓存中没有就加载全部字段
        if (operateKey == null || ThreadCache.get(cacheKey) == null) {
            // The event's own list is changed in place, so the added keys reach the caller through
            // the event.
            List<String> fields = e.getFieldKeys();
            fields.addAll(billEntityType.getAllFields().keySet());
            // 存入缓存，只可以加载一次，不然字段会重复加载
            ThreadCache.put(cacheKey, true);
        }
    }

    private static String getOperateKey(Map<String, Object> operateMeta) {
        String operateKey = null;
        if (operateMeta != null) {
            // A non-string "key" value throws ClassCastException here; a blank string is treated
            // like a missing key.
            operateKey = (String) operateMeta.get("key");
            if (StringUtils.isNotBlank(operateKey)) {
                return operateKey;
            }
        }
        logger.info(operateMeta == null ? "null" : operateMeta.toString());
        return null;
    }
}
