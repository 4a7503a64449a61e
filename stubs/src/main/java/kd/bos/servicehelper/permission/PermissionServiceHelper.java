// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.permission;

import java.util.List;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        return false;
    }
    public static boolean isAdminUser(long userId, String text) {
        return false;
    }
    public static int checkPermission(long userId, long orgId, String text, String entityId, String text2) {
        return 0;
    }
    public static List<Long> getAllPermissionOrgs(Long values, String text, String permItemId) {
        return null;
    }
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return false;
    }
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String formId, String functionId) {
        return null;
    }
    public static Object getAllPermOrgs(Long values, String orgViewType, String appId, Object value, String text, boolean flag) {
        return null;
    }
}
