// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.util;

public class CollectionUtils {
    public static boolean isEmpty(Object orgIds) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(orgIds);
    }
    public static boolean isNotEmpty(Object selectedRows) {
        return !org.apache.commons.lang3.ObjectUtils.isEmpty(selectedRows);
    }
}
