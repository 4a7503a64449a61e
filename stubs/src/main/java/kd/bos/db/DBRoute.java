// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.db;

/** Which database a statement goes to (here every route is the one in-memory database). */
public class DBRoute {
    public static final DBRoute basedata = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
