// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.context;

/**
 * Who is calling: user, organisation, account and tenant, from system properties (standin.userId,
 * standin.orgId, standin.accountId, standin.tenantId, standin.userName, standin.client) with
 * defaults. One context a thread.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId = System.getProperty("standin.userId", "1001");
    private long orgId = Long.getLong("standin.orgId", 100000L);
    private String accountId = System.getProperty("standin.accountId", "standin");
    private String tenantId = System.getProperty("standin.tenantId", "standin");
    private String userName = System.getProperty("standin.userName", "admin");
    private String client = System.getProperty("standin.client", "web");
    private String traceId = java.util.UUID.randomUUID().toString().replace("-", "");
    private final Audit audit = new Audit();

    /** What the current request does. */
    public static class Audit {
        private String serviceName = "standin";

        public String getServiceName() {
            return serviceName;
        }
    }

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        if (c == null) {
            c = new RequestContext();
            CURRENT.set(c);
        }
        return c;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public static RequestContext copy(RequestContext from) {
        RequestContext c = new RequestContext();
        c.userId = from.userId;
        c.orgId = from.orgId;
        c.accountId = from.accountId;
        c.tenantId = from.tenantId;
        c.userName = from.userName;
        c.client = from.client;
        c.traceId = from.traceId;
        return c;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public String getClient() {
        return client;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getLoginIP() {
        return System.getProperty("standin.loginIP", "127.0.0.1");
    }

    public String getClientFullContextPath() {
        return System.getProperty("standin.contextPath", "http://127.0.0.1:8080/ierp/");
    }

    public Audit getAudit() {
        return audit;
    }
}
