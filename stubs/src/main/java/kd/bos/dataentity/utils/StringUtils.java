// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.utils;

/** Text helpers (on commons-lang3). */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, Object b) {
        return a == null ? b == null : b != null && a.equals(b.toString());
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static boolean contains(String s, int ch) {
        return s != null && s.indexOf(ch) >= 0;
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return org.apache.commons.lang3.StringUtils.endsWithIgnoreCase(s, suffix);
    }

    public static int indexOf(String s, int ch) {
        return s == null ? -1 : s.indexOf(ch);
    }

    public static String substring(String s, int start, int end) {
        return org.apache.commons.lang3.StringUtils.substring(s, start, end);
    }

    public static String[] split(String s, String separators) {
        return org.apache.commons.lang3.StringUtils.split(s, separators);
    }

    public static String join(Object[] values, String separator) {
        return org.apache.commons.lang3.StringUtils.join(values, separator);
    }

    public static String join(Object[] values, char separator) {
        return org.apache.commons.lang3.StringUtils.join(values, separator);
    }

    public static String defaultIfBlank(String s, String defaultValue) {
        return isBlank(s) ? defaultValue : s;
    }
}
