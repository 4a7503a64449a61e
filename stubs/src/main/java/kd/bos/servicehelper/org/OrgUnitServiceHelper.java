// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;

public class OrgUnitServiceHelper {
    public static List<Long> getSubOrgLimitLevel(List<Long> list, int value, boolean flag) {
        return null;
    }
    public static <T> T getAllOrg(String viewType) {
        return null;
    }
    public static String formatOrgTreeNodeName(String number, String name, String format) {
        return null;
    }
    public static String getOrgTreeNodeFormat() {
        return null;
    }
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        return null;
    }
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        return null;
    }
    public static long getRootOrgId() {
        return 0;
    }
    public static List getSuperiorOrgs(String orgFunction, Long deptID) {
        return null;
    }
    public static List<Long> getAdminOrgRelation(List<Long> deptIDs, boolean flag) {
        return null;
    }
    public static List<Long> getAllSubordinateOrgs(Object value, List<Long> companyid, boolean isContainSelf) {
        return null;
    }
    public static Map<String, Object> getCompanyByAdminOrg(Long orgId, Boolean isBizUnit) {
        return null;
    }
    public static Map<Long, Long> getDirectSuperiorOrg(String text, List<Long> list) {
        return null;
    }
    public static List<Long> getAllToOrg(String text, String text2, Long values, boolean flag) {
        return null;
    }
    public static boolean checkOrgFunction(Long parent, String text) {
        return false;
    }
    public static List<Long> getAllOrgByViewId(long value, boolean flag) {
        return null;
    }
    public static Map<Long, Map<String, Object>> getCompanyOfOrg(String orgViewNumber, Set<Long> orgsCol) {
        return null;
    }
    public static Map<String, Object> getCompanyfromOrg(Object settleDept) {
        return null;
    }
    public static <T> T getAllSuperiorOrgs(String orgViewType, Object ids) {
        return null;
    }
}
