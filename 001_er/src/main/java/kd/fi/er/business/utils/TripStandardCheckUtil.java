/*
 * Checks whether an expense entry row can be given a trip standard, which depends on its trip
 * area.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅标准校验
 */
public class TripStandardCheckUtil {

    /**
     * 费用明细有出差地域字段但未填写时返回true：没有地域就无法取差旅标准
     */
    public static boolean checkTripArea(DynamicObject tripEntry) {
        // An entry type without a triparea property gives false.
        return tripEntry.getDataEntityType().getProperties().get("triparea") != null
                && tripEntry.get("triparea") == null;
    }
}
