// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.cache;

public class CacheKeyUtil {
    public static String getAcctId() {
        return kd.bos.context.RequestContext.get().getAccountId();
    }
}
