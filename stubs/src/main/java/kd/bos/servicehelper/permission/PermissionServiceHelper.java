// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;
import standin.Values;

/**
 * The permission service. There are no roles here: every user holds every permission in every
 * organisation (bos_org) of the store; the administrators are the users named in the system
 * property standin.adminUsers (comma separated; default: the default user 1001).
 */
public class PermissionServiceHelper {
    private static List<Long> allOrgs() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : Store.all("bos_org")) {
            ids.add(Values.toLong(o.getPkValue()));
        }
        return ids;
    }

    public static boolean isAdminUser(long userId) {
        return Arrays.asList(System.getProperty("standin.adminUsers", "1001").split(",")).contains(String.valueOf(userId));
    }

    /**
     * adminType is ignored: a listed administrator counts as every admin type, unlike the
     * platform.
     */
    public static boolean isAdminUser(long userId, String adminType) {
        return isAdminUser(userId);
    }

    /** 1: the user has the permission. */
    public static int checkPermission(long userId, long orgId, String appId, String entityId, String permItemId) {
        return 1;
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityId, String permItemId) {
        return true;
    }

    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String permItemId) {
        return allOrgs();
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityId, String permItemId) {
        return new HasPermOrgResult(allOrgs(), true);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String orgViewType, String appId, String entityId,
        String permItemId, boolean includeSub) {
        return new HasPermOrgResult(allOrgs(), true);
    }
}
