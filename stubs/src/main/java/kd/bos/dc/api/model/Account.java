// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dc.api.model;

public class Account {
    public DBInstance getDBInstanceByRouteKey(Object value) {
        return null;
    }
}
