// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.param;

public class AppParam {
    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
    }
    public Object getActBookId() {
        return null;
    }
    public Object getOrgId() {
        return null;
    }
    public Object getViewType() {
        return null;
    }
    public Object getAppId() {
        return null;
    }
}
