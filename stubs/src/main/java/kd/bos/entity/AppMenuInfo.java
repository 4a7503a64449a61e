// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

public class AppMenuInfo {
    public Object getPermission() {
        return null;
    }
    public Object getOpenType() {
        return null;
    }
    public Object getName() {
        return null;
    }
    public String getParams() {
        return null;
    }
    public String getId() {
        return null;
    }
    public Object getParamType() {
        return null;
    }
    public Object getFormId() {
        return null;
    }
}
