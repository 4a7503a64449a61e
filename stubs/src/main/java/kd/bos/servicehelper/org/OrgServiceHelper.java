// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

public class OrgServiceHelper {
    public static List<Long> getAllSubordinateOrgs(String text, ArrayList<Long> arrayList, boolean flag) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(text, arrayList, flag);
    }
    /** The organisation an org relation (delegation) maps to: none are set up here, so 0. */
    public static Long getToOrg(String fromOrgType, String toOrgType, Long orgId, Long billTypeId) {
        return 0L;
    }
}
