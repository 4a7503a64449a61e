// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String text) {
    }
    public Object getRouteKey() {
        return null;
    }
    public static DBRoute basedata;
    public static DBRoute of(String dbRouteText) {
        return null;
    }
}
