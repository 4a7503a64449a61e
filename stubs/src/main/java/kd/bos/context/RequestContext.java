// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.context;

public class RequestContext {
    public String getClientFullContextPath() {
        return null;
    }
    public void setTraceId(Object value) {
    }
    public static RequestContext copy(Object value) {
        return null;
    }
    public Object getClient() {
        return null;
    }
    public String getLoginIP() {
        return null;
    }
    public Object getTraceId() {
        return null;
    }
    public <T> T getCurrUserId() {
        return null;
    }
    public Object getUserName() {
        return null;
    }
    public String getUserId() {
        return null;
    }
    public <T> T getOrgId() {
        return null;
    }
    public static Object getOrCreate() {
        return null;
    }
    public String getAccountId() {
        return null;
    }
    public String getTenantId() {
        return null;
    }
    public static void set(RequestContext requestContext) {
    }
    public static RequestContext get() {
        return null;
    }
    public Object getAudit() {
        return null;
    }
}
