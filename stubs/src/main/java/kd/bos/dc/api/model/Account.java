// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dc.api.model;

/** An account (data centre): its database, the one named by the system property standin.db.url. */
public class Account {
    private final String accountId;

    public Account(String accountId) {
        this.accountId = accountId;
    }

    public DBInstance getDBInstanceByRouteKey(String routeKey) {
        String url = System.getProperty("standin.db.url", "jdbc:h2:mem:standin");
        return new DBInstance(System.getProperty("standin.db.password", ""), System.getProperty("standin.db.user", "sa"), null, null, url,
            routeKey);
    }
}
