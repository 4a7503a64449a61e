// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/** Object access to the store: ids, new objects, queries (also in a small OQL: select ... from ... where ...). */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.nextId();
    }

    public long genLongId(IDataEntityType type) {
        return Store.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return genLongIds(type.getName(), count);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return Store.newObject(entityName);
    }

    /** Gives the object (and its entry rows) ids where they have none. */
    public void setPrimaryKey(DynamicObject dataEntity) {
        Store.giveIds(dataEntity);
    }

    public DynamicObject getById(String entityName, Object pk) {
        return Store.loadSingle(entityName, pk);
    }

    public void update(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return Store.load(entityName, filters).length > 0;
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.load(entityName, filters).length;
    }

    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        DynamicObject[] objs = Store.load(entityName, filters);
        DynamicObjectCollection rows = new DynamicObjectCollection(objs.length == 0 ? null : objs[0].getDynamicObjectType(), null);
        for (DynamicObject o : objs) {
            rows.add(o);
        }
        return rows;
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return Store.queryDataSet(entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Store.queryDataSet(entityName, selectFields, filters, orderBys, top);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
        int top, kd.bos.orm.query.WithDistinctable distinctable) {
        // The distinctable argument is dropped in this stub, so duplicate rows stay in the result,
        // unlike the platform, where WithDistinctable asks the query for distinct rows.
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }

    /** A page of the rows: `length` rows from row `start`. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
        int start, int length) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, start, length, null);
    }

    /** A page of the rows: `length` rows from row `start`. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
        int start, int length, Object distinctable) {
        DataSet all = Store.queryDataSet(entityName, selectFields, filters, orderBys, -1);
        List<Object[]> page = new ArrayList<>();
        for (int i = Math.max(0, start); i < all.rows().size() && page.size() < length; i++) {
            page.add(all.rows().get(i));
        }
        return new DataSet(all.getRowMeta(), page);
    }

    /** A query in OQL: "select fields from entity [where condition] [order by fields]", ? taking the parameters. */
    public DataSet queryDataSet(String algoKey, String oql, Object[] params) {
        Matcher m = Pattern.compile("(?is)\\s*select\\s+(.*?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.*?))?(?:\\s+order\\s+by\\s+(.*))?\\s*").matcher(oql);
        if (!m.matches()) {
            throw new IllegalArgumentException("OQL not understood: " + oql);
        }
        QFilter[] filters = m.group(3) == null ? null : new QFilter[] {QFilter.of(m.group(3), params)};
        return Store.queryDataSet(m.group(2), m.group(1), filters, m.group(4), -1);
    }

    /** The rows of a row set as flat objects (one property a field). */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectType type = new DynamicObjectType("dataset");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], r.get(i));
            }
            rows.add(o);
        }
        return rows;
    }
}
