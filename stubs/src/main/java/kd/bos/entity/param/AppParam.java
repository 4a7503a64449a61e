// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.param;

/** Which parameters: application, organisation view, organisation and account book. */
public class AppParam {
    private final String appId;
    private final String viewType;
    private final Long orgId;
    private final Long actBookId;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getActBookId() {
        return actBookId;
    }
}
