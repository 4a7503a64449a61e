// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static Object indexOf(String detailTips, int value) {
        return null;
    }
    public static String substring(String detailTips, int value, Object value2) {
        return null;
    }
    public static boolean endsWithIgnoreCase(String method, String text) {
        return false;
    }
    public static <T> T split(String cacheNodeIds, String text) {
        return null;
    }
    public static boolean contains(String key, Object v) {
        return false;
    }
    public static String join(Object[] values, Object value) {
        return null;
    }
    public static boolean isNotBlank(Object tgtEntityNumber) {
        return false;
    }
    public static boolean isNotEmpty(String msg) {
        return false;
    }
    public static boolean isEmpty(String firstError) {
        return false;
    }
    public static String defaultIfBlank(String path, String text) {
        return null;
    }
    public static boolean equals(String text, String httpOfPC) {
        return false;
    }
    public static boolean isBlank(Object orderBy) {
        return false;
    }
    public static boolean equals(String formId, Object value) {
        return false;
    }
}
