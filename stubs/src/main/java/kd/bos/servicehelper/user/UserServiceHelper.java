// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.form.chart.Position;

public class UserServiceHelper {
    public static List<Long> getMangedOrgsOfUser(Long userID) {
        return null;
    }
    public static Position getPosition(List<Long> userIds) {
        return null;
    }
    public static List<Long> getAllUsersOfOrg(List<Long> subOrgIds, boolean flag) {
        return null;
    }
    public static Map<Long, String> getUserAvatarPath(List<Long> id, boolean flag) {
        return null;
    }
    public static long getUserMainOrgId(Long currentUserID) {
        return 0;
    }
    public static Object getCurrentUserId() {
        return null;
    }
    public static Set<Long> getAllUsersOfOrg(int value, List<Long> orgIdList, boolean flag, boolean flag2) {
        return null;
    }
    public static <T> T getUserInfoByID(List<Long> userID) {
        return null;
    }
    public static Map<String, Object> getUserInfoByID(long value) {
        return null;
    }
}
