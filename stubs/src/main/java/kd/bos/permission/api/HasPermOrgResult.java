// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    public List<Long> getHasPermOrgs() {
        return null;
    }
    public boolean hasAllOrgPerm() {
        return false;
    }
}
