// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;
import standin.Links;
import standin.Metadata;

/** The entity types of the process (as their data has shaped them), and the link tracker's tables. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.type(entityName);
    }

    /** The type of an entity restricted to some fields (the whole type here). */
    public static DynamicObjectType getSubDataEntityType(String entityName, Set<String> fields) {
        return Metadata.type(entityName);
    }

    public static TableDefine loadTableDefine(String entityName, String entityKey) {
        return new TableDefine(Links.tableId(entityName, entityKey), entityName, entityKey);
    }

    public static TableDefine loadTableDefine(Long tableId) {
        String[] t = Links.table(tableId);
        return t == null ? null : new TableDefine(tableId, t[0], t[1]);
    }
}
