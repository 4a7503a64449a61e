// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.util;

public class StringUtils {
    public static boolean isNotEmpty(String cTripResultCode) {
        return cTripResultCode != null && !cTripResultCode.isEmpty();
    }
    public static boolean isEmpty(String configedPrintTplFormNumber) {
        return configedPrintTplFormNumber == null || configedPrintTplFormNumber.isEmpty();
    }
    public static boolean isBlank(String billid) {
        return billid == null || billid.trim().isEmpty();
    }
    public static boolean isNull(String dataEntityType) {
        return dataEntityType == null || dataEntityType.trim().isEmpty() || "null".equalsIgnoreCase(dataEntityType.trim());
    }
}
