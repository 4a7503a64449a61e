// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

import java.util.Set;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
    public static TableDefine loadTableDefine(Long values) {
        return null;
    }
    public static DynamicObjectType getSubDataEntityType(String entityName, Set<String> select) {
        return null;
    }
    public static MainEntityType getDataEntityType(String entityName) {
        return null;
    }
    public static TableDefine loadTableDefine(String formid, String formid2) {
        return null;
    }
}
