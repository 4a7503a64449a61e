// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The rows of a list: the stored objects of its entity that meet its filters. */
public class ListDataProvider {
    private String entityName;
    private final java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public java.util.List<kd.bos.orm.query.QFilter> getFilters() {
        return filters;
    }

    public DynamicObjectCollection getData(int offset, int limit) {
        DynamicObjectCollection all = standin.Store.query(entityName, null, filters.toArray(new kd.bos.orm.query.QFilter[0]), null, -1);
        // the page has the entity's type (with its declared fields), as the host's list rows do
        DynamicObjectCollection page = new DynamicObjectCollection(standin.Metadata.type(entityName), null);
        for (int i = Math.max(0, offset); i < all.size() && page.size() < limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
