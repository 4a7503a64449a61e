// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

public class AppInfo {
    private String id;
    private String appId;

    public AppInfo() {
    }

    public AppInfo(String id, String appId) {
        this.id = id;
        this.appId = appId;
    }
    public String getId() {
        return id;
    }
    public String getAppId() {
        return appId;
    }
}
