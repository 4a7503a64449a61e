// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.util;

public class StringUtils {
    public static boolean isNotEmpty(String cTripResultCode) {
        return false;
    }
    public static boolean isEmpty(String configedPrintTplFormNumber) {
        return false;
    }
    public static boolean isBlank(String billid) {
        return false;
    }
    public static boolean isNull(String dataEntityType) {
        return false;
    }
}
