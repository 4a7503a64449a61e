// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.plugin.support.util;

public class CollectionUtils {
    public static boolean isEmpty(Object settingPkList) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(settingPkList);
    }
}
