// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.cache;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class RedisModelCache {
    public void release() {
    }
    public RedisModelCache(IRefrencedataProvider refProvider, BillEntityType billEntityType, Object value) {
    }
}
