// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import standin.Store;
import standin.Values;

/**
 * Users, read from the store's bos_user objects: number, name, and an entry "entryentity" of
 * positions (dpt: the department, position, ispartjob).
 */
public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** Number and name of a user (empty when there is no such user). */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new LinkedHashMap<>();
        DynamicObject u = Store.loadSingle("bos_user", userId);
        if (u != null) {
            info.put("id", userId);
            info.put("number", u.getString("number"));
            info.put("name", u.getString("name"));
        }
        return info;
    }

    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Long id : userIds) {
            out.add(getUserInfoByID((long) id));
        }
        return out;
    }

    /** Per user, a map with "entryentity": the user's positions (each a map of the row's values). */
    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Long id : userIds) {
            Map<String, Object> m = new LinkedHashMap<>();
            DynamicObject u = Store.loadSingle("bos_user", id);
            if (u != null) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject r : u.getDynamicObjectCollection("entryentity")) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Map.Entry<String, Object> e : r.values().entrySet()) {
                        row.put(e.getKey(), Store.plain(e.getValue()));
                    }
                    rows.add(row);
                }
                m.put("entryentity", rows);
            }
            out.add(m);
        }
        return out;
    }

    /** The department of the user's first position (0 when none). */
    public static long getUserMainOrgId(Long userId) {
        DynamicObject u = Store.loadSingle("bos_user", userId);
        if (u == null || u.getDynamicObjectCollection("entryentity").isEmpty()) {
            return 0L;
        }
        return Values.toLong(u.getDynamicObjectCollection("entryentity").get(0).get("dpt"));
    }

    /** The organisations the user manages: those of the positions the user is in charge of ("isincharge"). */
    public static List<Long> getMangedOrgsOfUser(Long userId) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject u = Store.loadSingle("bos_user", userId);
        if (u != null) {
            for (DynamicObject r : u.getDynamicObjectCollection("entryentity")) {
                if (r.getBoolean("isincharge")) {
                    orgs.add(Values.toLong(r.get("dpt")));
                }
            }
        }
        return orgs;
    }

    /** The users with a position in these organisations. */
    public static List<Long> getAllUsersOfOrg(List<Long> orgIds, boolean includeSub) {
        Set<Long> orgs = new LinkedHashSet<>(includeSub ? OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, true) : orgIds);
        List<Long> users = new ArrayList<>();
        for (DynamicObject u : Store.all("bos_user")) {
            for (DynamicObject r : u.getDynamicObjectCollection("entryentity")) {
                if (orgs.contains(Values.toLong(r.get("dpt")))) {
                    users.add(Values.toLong(u.getPkValue()));
                    break;
                }
            }
        }
        return users;
    }

    /**
     * orgViewType and onlyEnabled are ignored, so disabled users are listed too.
     */
    public static Set<Long> getAllUsersOfOrg(int orgViewType, List<Long> orgIds, boolean includeSub, boolean onlyEnabled) {
        return new LinkedHashSet<>(getAllUsersOfOrg(orgIds, includeSub));
    }

    /** The avatar path of each user (the "picturefield" value). */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullUrl) {
        Map<Long, String> out = new LinkedHashMap<>();
        for (Long id : userIds) {
            DynamicObject u = Store.loadSingle("bos_user", id);
            out.put(id, u == null ? null : u.getString("picturefield"));
        }
        return out;
    }
}
