// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/** Deletes stored entities. */
public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Store.deleteByPks(type.getName(), pks);
    }
}
