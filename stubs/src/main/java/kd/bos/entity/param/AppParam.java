// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.param;

public class AppParam {
    private Object actBookId;
    private Object orgId;
    private Object viewType;
    private Object appId;
    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
    }
    public Object getActBookId() {
        return actBookId;
    }
    public Object getOrgId() {
        return orgId;
    }
    public Object getViewType() {
        return viewType;
    }
    public Object getAppId() {
        return appId;
    }
}
