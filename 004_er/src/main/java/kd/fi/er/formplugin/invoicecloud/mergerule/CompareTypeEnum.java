/*
 * Maps filter compare operators to JavaScript expression templates. of finds a constant by its
 * operator id, and getJs fills that constant's template with the field name and the already quoted
 * value. isNotSupportType tells callers which relative date ids have no template at all.
 */
package kd.fi.er.formplugin.invoicecloud.mergerule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 过滤条件的比较方式，及其对应的JS表达式
 * 表达式中 %1$s 为字段名，%2$s 为带单引号的值(多个值时以逗号分隔，如 'a','b')
 */
public enum CompareTypeEnum {

    EQUAL("=", "%1$s == %2$s"),
    NOT_EQUAL("<>", "%1$s != %2$s"),
    GREATER(">", "%1$s > %2$s"),
    GREATER_EQUAL(">=", "%1$s >= %2$s"),
    LESS("<", "%1$s < %2$s"),
    LESS_EQUAL("<=", "%1$s <= %2$s"),
    /**
     * For in and not in, the field is turned into a string and looked up in an array literal of
     * the quoted values; for example, getJs("a", "'x','y'") yields ['x','y'].indexOf(String(a)) >=
     * 0.
     */
    IN("in", "[%2$s].indexOf(String(%1$s)) >= 0"),
    NOT_IN("not in", "[%2$s].indexOf(String(%1$s)) < 0"),
    LIKE("like", "String(%1$s).indexOf(%2$s) >= 0"),
    NOT_LIKE("not like", "String(%1$s).indexOf(%2$s) < 0"),
    /**
     * The null checks use the field twice through %1$s and ignore the value argument.
     */
    IS_NULL("is null", "(%1$s == null || %1$s === '')"),
    IS_NOT_NULL("is not null", "(%1$s != null && %1$s !== '')");

    /**
     * 不支持转换为表达式的相对日期比较：本周、上周、下周、本月、上月、下月、过去三个月、未来三个月、本季度、上季度、下季度
     */
    private static final Set<String> NOT_SUPPORT_TYPES = new HashSet<>(Arrays.asList(
            "thisweek", "lastweek", "nextweek", "thismonth", "lastmonth", "nextmonth",
            "lastthreemonths", "nextthreemonths", "thisquarter", "lastquarter", "nextquarter"));

    private final String id;
    private final String js;

    CompareTypeEnum(String id, String js) {
        this.id = id;
        this.js = js;
    }

    /**
     * 生成比较的JS表达式
     * @param varName 字段名
     * @param value 带单引号的值
     */
    public String getJs(String varName, String value) {
        return String.format(js, varName, value);
    }

    /**
     * Returns null for an unknown id, and containById relies on that null.
     */
    public static CompareTypeEnum of(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    public static boolean containById(String id) {
        return of(id) != null;
    }

    public static boolean isNotSupportType(String id) {
        return NOT_SUPPORT_TYPES.contains(id);
    }
}
