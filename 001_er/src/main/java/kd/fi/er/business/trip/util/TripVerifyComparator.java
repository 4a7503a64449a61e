/*
 * Orders two DynamicObjects by a list of property paths, so that reconciliation can tell whether
 * two records match. compare reads each path with getValue and compares the two results with
 * compareValue; the first path that differs decides the result.
 */
package kd.fi.er.business.trip.util;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对账比较器：按属性路径逐个比较两个单据数据，全部一致时返回0
 * 每个内层数组是一条属性路径，如 {"ordernum"} 或 {"expcommitcomnum", "number"}
 */
public class TripVerifyComparator implements Comparator<DynamicObject> {

    private final String[][] compareProps;

    public TripVerifyComparator(String[][] compareProps) {
        this.compareProps = compareProps;
    }

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        // With no paths, every pair compares as 0.
        for (String[] path : compareProps) {
            int result = compareValue(getValue(o1, path), getValue(o2, path));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static Object getValue(DynamicObject dynamicObject, String[] path) {
        Object value = dynamicObject;
        for (String prop : path) {
            // A null or non-object value part way along the path gives null. For example, an empty
            // expcommitcomnum makes {"expcommitcomnum", "number"} null.
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(prop);
        }
        if (value instanceof DynamicObject) {
            // 基础资料按主键比较
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValue(Object v1, Object v2) {
        if (v1 == null || v2 == null) {
            // Null sorts before any value, and two nulls are equal.
            return v1 == v2 ? 0 : (v1 == null ? -1 : 1);
        }
        if (v1 instanceof BigDecimal && v2 instanceof BigDecimal) {
            // 金额按数值比较，10.0 与 10.00 一致
            return ((BigDecimal) v1).compareTo((BigDecimal) v2);
        }
        if (v1.getClass() == v2.getClass() && v1 instanceof Comparable) {
            return ((Comparable) v1).compareTo(v2);
        }
        // Values of different types are compared as text. Long 10 and Integer 10 are equal, while
        // Long 9 against Integer 10 compares "9" with "10" and returns a positive result.
        return Objects.equals(v1.toString(), v2.toString()) ? 0 : v1.toString().compareTo(v2.toString());
    }
}
