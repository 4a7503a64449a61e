// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import standin.Store;
import standin.Values;

/**
 * The organisation structure, read from the store's bos_org objects: "parent" (a reference or a
 * key) gives the tree, "iscompany" marks companies. There is one view of the tree for every view
 * type.
 */
public class OrgUnitServiceHelper {
    private static Map<Long, DynamicObject> orgs() {
        Map<Long, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : Store.all("bos_org")) {
            m.put(Values.toLong(o.getPkValue()), o);
        }
        return m;
    }

    private static Long parentOf(DynamicObject org) {
        Object p = org.get("parent");
        long id = Values.toLong(p);
        return id == 0L ? null : id;
    }

    private static List<Long> children(Map<Long, DynamicObject> all, long id) {
        List<Long> out = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> e : all.entrySet()) {
            Long p = parentOf(e.getValue());
            if (p != null && p == id) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    public static long getRootOrgId() {
        for (Map.Entry<Long, DynamicObject> e : orgs().entrySet()) {
            if (parentOf(e.getValue()) == null) {
                return e.getKey();
            }
        }
        return Long.getLong("standin.orgId", 100000L);
    }

    public static List<Long> getAllOrg(String viewType) {
        return new ArrayList<>(orgs().keySet());
    }

    public static List<Long> getAllOrgByViewId(long viewId, boolean onlyEnabled) {
        return getAllOrg(null);
    }

    public static boolean checkOrgFunction(Long orgId, String function) {
        return orgId != null && orgs().containsKey(orgId);
    }

    /** The organisations under these (with them when includeSelf), at any depth. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return getSubOrgLimitLevel(orgIds, Integer.MAX_VALUE, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        return getSubOrgLimitLevel(orgIds, Integer.MAX_VALUE, includeSelf);
    }

    public static List<Long> getSubOrgLimitLevel(List<Long> orgIds, int levels, boolean includeSelf) {
        Map<Long, DynamicObject> all = orgs();
        Set<Long> out = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        if (includeSelf) {
            out.addAll(orgIds);
        }
        for (int depth = 0; depth < levels && !level.isEmpty(); depth++) {
            List<Long> next = new ArrayList<>();
            for (Long id : level) {
                for (Long c : children(all, id)) {
                    if (out.add(c)) {
                        next.add(c);
                    }
                }
            }
            level = next;
        }
        return new ArrayList<>(out);
    }

    /** The organisation and those under it. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        ids.add(orgId);
        return getAllSubordinateOrgs(1L, ids, includeSelf);
    }

    /** The organisations above, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        Map<Long, DynamicObject> all = orgs();
        List<Long> out = new ArrayList<>();
        DynamicObject o = all.get(orgId);
        while (o != null && parentOf(o) != null && !out.contains(parentOf(o))) {
            Long p = parentOf(o);
            out.add(p);
            o = all.get(p);
        }
        return out;
    }

    /** For each organisation, those above it. */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewType, List<Long> orgIds) {
        Map<Long, List<Long>> out = new LinkedHashMap<>();
        for (Long id : orgIds) {
            out.put(id, getAllSuperiorOrgs(viewType, (long) id));
        }
        return out;
    }

    public static List<Long> getSuperiorOrgs(String viewType, Long orgId) {
        return getAllSuperiorOrgs(viewType, orgId);
    }

    public static Map<Long, Long> getDirectSuperiorOrg(String viewType, List<Long> orgIds) {
        Map<Long, DynamicObject> all = orgs();
        Map<Long, Long> out = new LinkedHashMap<>();
        for (Long id : orgIds) {
            DynamicObject o = all.get(id);
            if (o != null && parentOf(o) != null) {
                out.put(id, parentOf(o));
            }
        }
        return out;
    }

    /** The departments and those under them. */
    public static List<Long> getAdminOrgRelation(List<Long> deptIds, boolean includeSub) {
        return includeSub ? getAllSubordinateOrgs(1L, deptIds, true) : new ArrayList<>(deptIds);
    }

    /** The company an organisation belongs to (itself when it is one): id, number and name; empty when none. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<Long, DynamicObject> all = orgs();
        Map<String, Object> company = new LinkedHashMap<>();
        DynamicObject o = all.get(Values.toLong(orgId));
        Set<Long> seen = new LinkedHashSet<>();
        while (o != null && seen.add(Values.toLong(o.getPkValue()))) {
            if (o.getBoolean("iscompany") || parentOf(o) == null) {
                company.put("id", Values.toLong(o.getPkValue()));
                company.put("number", o.getString("number"));
                company.put("name", o.getString("name"));
                return company;
            }
            o = all.get(parentOf(o));
        }
        return company;
    }

    public static Map<String, Object> getCompanyByAdminOrg(Long orgId, Boolean isBizUnit) {
        return getCompanyfromOrg(orgId);
    }

    public static Map<Long, Map<String, Object>> getCompanyOfOrg(String viewNumber, Set<Long> orgIds) {
        Map<Long, Map<String, Object>> out = new LinkedHashMap<>();
        for (Long id : orgIds) {
            out.put(id, getCompanyfromOrg(id));
        }
        return out;
    }

    public static String getOrgTreeNodeFormat() {
        return "name";
    }

    /** A node's text in the format ("number", "name" or "number name"). */
    public static String formatOrgTreeNodeName(String number, String name, String format) {
        if ("number".equals(format)) {
            return number;
        }
        return "name".equals(format) ? name : number + " " + name;
    }

    /** The node of the organisation given, or with none given the root organisation (the one without a parent). */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        DynamicObject o = param.getId() == 0L ? null : orgs().get(param.getId());
        if (o == null && param.getId() == 0L) {
            for (DynamicObject org : orgs().values()) {
                if (parentOf(org) == null) {
                    o = org;
                    break;
                }
            }
        }
        return o == null ? null : node(o);
    }

    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        Map<Long, DynamicObject> all = orgs();
        List<TreeNode> out = new ArrayList<>();
        for (Long c : children(all, param.getId())) {
            out.add(node(all.get(c)));
        }
        return out;
    }

    private static TreeNode node(DynamicObject o) {
        Long p = parentOf(o);
        return new TreeNode(p == null ? "" : String.valueOf(p), String.valueOf(o.getPkValue()), o.getString("name"));
    }
}
