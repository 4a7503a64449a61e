// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dc.api.model;

public class DBInstance {
    private Object dbpassword;
    private String dbuser;
    private Object dbport;
    private Object dbip;
    private String dBInsatnce;
    private Object routeKey;

    public DBInstance() {
    }

    public DBInstance(Object dbpassword, String dbuser, Object dbport, Object dbip, String dBInsatnce, Object routeKey) {
        this.dbpassword = dbpassword;
        this.dbuser = dbuser;
        this.dbport = dbport;
        this.dbip = dbip;
        this.dBInsatnce = dBInsatnce;
        this.routeKey = routeKey;
    }
    public Object getDbpassword() {
        return dbpassword;
    }
    public String getDbuser() {
        return dbuser;
    }
    public Object getDbport() {
        return dbport;
    }
    public Object getDbip() {
        return dbip;
    }
    public String getDBInsatnce() {
        return dBInsatnce;
    }
    public Object getRouteKey() {
        return routeKey;
    }
}
