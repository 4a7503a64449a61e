// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

public class AppInfo {
    public String getId() {
        return null;
    }
    public String getAppId() {
        return null;
    }
}
