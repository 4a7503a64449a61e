// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dc.api.model;

public class DBInstance {
    public Object getDbpassword() {
        return null;
    }
    public String getDbuser() {
        return null;
    }
    public Object getDbport() {
        return null;
    }
    public Object getDbip() {
        return null;
    }
    public String getDBInsatnce() {
        return null;
    }
    public Object getRouteKey() {
        return null;
    }
}
