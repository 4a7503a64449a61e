// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.ILocaleString;

/** Conversions of stored values to the types the typed getters return. */
public final class Values {
    private Values() {
    }

    /** A value as the field's type keeps it: decimals, longs, integers, booleans, dates (others as given). */
    public static Object as(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p, Object v) {
        if (v == null || p == null) {
            return v;
        }
        if (p instanceof kd.bos.entity.property.DecimalProp && !(v instanceof java.math.BigDecimal) && (v instanceof Number || v instanceof String)) {
            return toDecimal(v);
        }
        if (p instanceof kd.bos.entity.property.LongProp && !(v instanceof Long) && (v instanceof Number || v instanceof String)) {
            return toLong(v);
        }
        if (p instanceof kd.bos.entity.property.IntegerProp && !(v instanceof Integer) && (v instanceof Number || v instanceof String)) {
            return (int) toLong(v);
        }
        if (p instanceof kd.bos.entity.property.BooleanProp && !(v instanceof Boolean) && (v instanceof Number || v instanceof String)) {
            return toBool(v);
        }
        if (p instanceof kd.bos.entity.property.DateTimeProp && !(v instanceof java.util.Date) && (v instanceof Number || v instanceof String)) {
            return toDate(v);
        }
        return v;
    }

    /** A reference stands for its primary key. */
    public static Object key(Object v) {
        return v instanceof DataEntityBase ? ((DataEntityBase) v).getPkValue() : v;
    }

    public static String toStr(Object v) {
        v = key(v);
        if (v == null) {
            return "";
        }
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public static long toLong(Object v) {
        v = key(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = toStr(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        v = key(v);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = toStr(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBool(Object v) {
        v = key(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = toStr(v).trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Order of two values (numbers, texts, dates, booleans, references by key); null when not comparable. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Integer order(Object l, Object r) {
        l = norm(l);
        r = norm(r);
        if (l == null || r == null) {
            return l == r ? Integer.valueOf(0) : null;
        }
        if (l instanceof Boolean || r instanceof Boolean) {
            return Boolean.compare(toBool(l), toBool(r));
        }
        if (l instanceof Date || r instanceof Date) {
            try {
                return toDate(l).compareTo(toDate(r));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (l instanceof Number || r instanceof Number) {
            try {
                return toDecimal(l).compareTo(toDecimal(r));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (l instanceof Comparable && l.getClass() == r.getClass()) {
            return ((Comparable) l).compareTo(r);
        }
        return toStr(l).compareTo(toStr(r));
    }

    private static Object norm(Object v) {
        v = key(v);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }
}
