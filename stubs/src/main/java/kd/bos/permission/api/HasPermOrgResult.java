// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.permission.api;

import java.util.List;

/** The organisations a user has a permission in (or all of them). */
public class HasPermOrgResult {
    private final List<Long> hasPermOrgs;
    private final boolean allOrgs;

    public HasPermOrgResult(List<Long> hasPermOrgs, boolean allOrgs) {
        this.hasPermOrgs = hasPermOrgs;
        this.allOrgs = allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }
}
