// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory store of the process: one table of objects per entity name, behind the data
 * services. Loads hand out copies; saves store copies and give new objects and rows their ids.
 */
public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(Long.getLong("standin.idStart", 1_000_000L));

    private Store() {
    }

    /** A new id (ids are longs, unique in the process). */
    public static long nextId() {
        return SEQ.incrementAndGet();
    }

    /** A new host process: nothing stored, ids from standin.idStart again. */
    public static void clear() {
        DATA.clear();
        SEQ.set(Long.getLong("standin.idStart", 1_000_000L));
    }

    /** A copy of everything the store holds (an operation's transaction starts). */
    public static Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> s = new LinkedHashMap<>();
        for (String entity : new ArrayList<>(DATA.keySet())) {
            Map<Object, DynamicObject> t = new LinkedHashMap<>();
            Map<Object, DynamicObject> table = table(entity);
            synchronized (table) {
                table.forEach((k, v) -> t.put(k, copy(v)));
            }
            s.put(entity, t);
        }
        return s;
    }

    /** Puts the store back as the snapshot held it (a transaction rolls back). */
    public static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        // Rollback here replaces every table, so writes made by other threads since the snapshot
        // are lost too; a database rollback undoes only its own transaction's writes.
        DATA.clear();
        snapshot.forEach((entity, t) -> table(entity).putAll(t));
    }

    public static Collection<String> entities() {
        return DATA.keySet();
    }

    /** The stored objects of an entity (not copies: for printing what the store holds). */
    public static Collection<DynamicObject> all(String entity) {
        return table(entity).values();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    public static DynamicObject newObject(String entity) {
        return Metadata.type(entity).createInstance();
    }

    /** The entity an object belongs to: its type's name (for entry rows, the main type's). */
    public static String entityOf(DynamicObject obj) {
        IDataEntityType t = obj.getDynamicObjectType();
        while (t != null && t.getParent() != null) {
            t = t.getParent();
        }
        return t == null ? null : t.getName();
    }

    // ---------------------------------------------------------------- save, load, delete

    /**
     * Marks objects a load read with a field list (the host's partial load): saving one writes only
     * those fields (top-level names; an "entry.field" the whole entry) and the fields set since over the
     * stored record.
     */
    public static DynamicObject[] loaded(DynamicObject[] objects, String selectProperties) {
        if (selectProperties == null || selectProperties.trim().isEmpty() || selectProperties.contains("*")) {
            return objects;
        }
        java.util.Set<String> fields = new java.util.LinkedHashSet<>();
        for (Field f : Field.parse(selectProperties)) {
            fields.add(f.path.contains(".") ? f.path.substring(0, f.path.indexOf('.')) : f.path);
        }
        for (DynamicObject o : objects) {
            java.util.Set<String> own = new java.util.LinkedHashSet<>();
            for (String f : fields) {
                own.add(o.getDynamicObjectType().getProperty(f) != null ? f : entryOf(o.getDynamicObjectType(), f));
            }
            o.getDataEntityState().setLoadedFields(own);
        }
        return objects;
    }

    /** The entry holding field `name` (the host takes entry field keys bare), else the name itself. */
    private static String entryOf(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, String name) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp && ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType() != null
                && ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return p.getName();
            }
        }
        return name;
    }

    /** Stores copies of the objects (ids given where missing); returns their primary keys. */
    public static Object[] save(DynamicObject... objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject obj = objects[i];
            giveIds(obj);
            String entity = entityOf(obj);
            DynamicObject stored = table(entity).get(key(obj.getPkValue()));
            java.util.Set<String> partial = obj.getDataEntityState().getLoadedFields();
            if (stored != null && partial != null) {
                DynamicObject merged = copy(stored);
                DynamicObject c = copy(obj);
                for (String f : partial) {
                    if (c.values().containsKey(f)) {
                        merged.values().put(f, c.values().get(f));
                    }
                }
                table(entity).put(key(obj.getPkValue()), merged);
            } else {
                table(entity).put(key(obj.getPkValue()), copy(obj));
            }
            obj.getDataEntityState().setFromDatabase(true);
            pks[i] = obj.getPkValue();
        }
        return pks;
    }

    /** Gives the object and its entry rows ids where they have none. */
    public static void giveIds(DynamicObject obj) {
        String pk = obj.getDynamicObjectType() == null ? "id" : obj.getDynamicObjectType().getPrimaryKeyName();
        Object id = obj.values().get(pk);
        if (id == null || !(id instanceof String && !((String) id).isEmpty()) && Values.toLong(id) == 0L) {
            obj.set(pk, nextId());
        }
        for (Object v : new ArrayList<>(obj.values().values())) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                for (int i = 0; i < rows.size(); i++) {
                    giveIds(rows.get(i));
                    if (rows.getDynamicObjectType() instanceof kd.bos.entity.EntryType && rows.get(i).values().get("seq") == null) {
                        rows.get(i).set("seq", i + 1);
                    }
                }
            }
        }
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    public static DynamicObject loadSingle(String entity, Object pk) {
        if (pk == null || entity == null) {
            return null;
        }
        DynamicObject obj = table(entity).get(key(Values.key(pk)));
        return obj == null ? null : copy(obj);
    }

    public static boolean exists(String entity, Object pk) {
        return pk != null && table(entity).containsKey(key(Values.key(pk)));
    }

    /** Copies of the stored objects that match every filter, in the order they were stored. */
    public static DynamicObject[] load(String entity, QFilter[] filters) {
        // Matches come back in the order they were stored; a database query without ORDER BY
        // promises no order.
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : snapshot(entity)) {
            if (matches(obj, filters)) {
                out.add(copy(obj));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> snapshot(String entity) {
        Map<Object, DynamicObject> t = table(entity);
        synchronized (t) {
            return new ArrayList<>(t.values());
        }
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(path -> Paths.values(obj, path))) {
                return false;
            }
        }
        return true;
    }

    /** Deletes the matching objects; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject obj : snapshot(entity)) {
            if (matches(obj, filters)) {
                table(entity).remove(key(obj.getPkValue()));
                n++;
            }
        }
        return n;
    }

    public static int deleteByPks(String entity, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            if (table(entity).remove(key(Values.key(pk))) != null) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- query

    /**
     * The rows of a query: one per object, or one per entry row when a selected field or a filter
     * goes through an entry; each row holds the selected fields (`a.b as c` under `c`, `'text' as c`
     * a constant), references as their primary key.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<Field> fields = Field.parse(selectFields);
        List<String> paths = new ArrayList<>();
        for (Field f : fields) {
            if (!f.expression()) {
                paths.add(f.path);
            } else {
                // the paths an expression reads (an entry's field makes one row per entry row)
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("'[^']*'|\"[^\"]*\"|([A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)+)").matcher(f.path);
                while (m.find()) {
                    if (m.group(1) != null) {
                        paths.add(m.group(1));
                    }
                }
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(List.of(f.getProperties()));
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : snapshot(entity)) {
            List<String> entryPath = Paths.entryPath(obj, paths);
            for (Paths.Context ctx : Paths.contexts(obj, entryPath)) {
                if (filters != null) {
                    boolean ok = true;
                    for (QFilter f : filters) {
                        if (f != null && !f.test(p -> ctx.values(p))) {
                            ok = false;
                            break;
                        }
                    }
                    if (!ok) {
                        continue;
                    }
                }
                DynamicObject row = new DynamicObject(rowType);
                for (Field f : fields) {
                    if (f.path.equals("*")) {
                        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
                            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                                row.set(e.getKey(), plain(e.getValue()));
                            }
                        }
                        continue;
                    }
                    if (f.expression()) {
                        row.set(f.name, plain(Expressions.eval(f.path, Expressions.of(ctx::values), false)));
                        continue;
                    }
                    List<Object> vs = ctx.values(f.path);
                    row.set(f.name, plain(vs.isEmpty() ? null : vs.get(0)));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBys);
        if (top > 0 && rows.size() > top) {
            rows.subList(top, rows.size()).clear();
        }
        return rows;
    }

    /** A value as a query returns it: references by key, texts in the current language. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    /** Sorts rows by "field [asc|desc], ...". */
    public static void sort(List<DynamicObject> rows, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBys.split(",")) {
            String[] w = part.trim().split("\\s+");
            String field = w[0];
            boolean desc = w.length > 1 && w[1].equalsIgnoreCase("desc");
            // A null or non-comparable value counts as equal to any other here, so such rows are
            // not grouped; SQL ORDER BY puts all NULLs together at one end.
            Comparator<DynamicObject> c = (a, b) -> {
                Integer o = Values.order(a.get(field), b.get(field));
                return o == null ? 0 : o;
            };
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    // ---------------------------------------------------------------- copies

    /**
     * A deep copy: entry rows copied, references copied as the objects they were, one shared copy
     * per referenced record (as the host's loader hands out one object per base-data record).
     */
    public static DynamicObject copy(DynamicObject src) {
        return copy(src, new java.util.HashMap<>());
    }

    private static DynamicObject copy(DynamicObject src, Map<String, DynamicObject> refs) {
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            c.values().put(e.getKey(), copyValue(e.getValue(), c, refs));
        }
        c.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        return c;
    }

    private static Object copyValue(Object v, DynamicObject owner, Map<String, DynamicObject> refs) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection c = rows instanceof MulBasedataDynamicObjectCollection
                ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), owner)
                : new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                DynamicObject r = copy(row, refs);
                r.setParent(owner);
                c.add(r);
            }
            return c;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (ref.getPkValue() == null) {
                return copy(ref, refs);
            }
            String k = entityOf(ref) + "#" + key(ref.getPkValue());
            DynamicObject shared = refs.get(k);
            if (shared == null) {
                shared = copy(ref, refs);
                refs.put(k, shared);
            }
            return shared;
        }
        if (v instanceof OrmLocaleValue) {
            OrmLocaleValue c = new OrmLocaleValue();
            c.putAll((OrmLocaleValue) v);
            return c;
        }
        if (v instanceof LocaleString) {
            LocaleString c = new LocaleString();
            c.putAll((LocaleString) v);
            return c;
        }
        if (v instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        return v;
    }

    /** A selected field: its path and the name it is returned under. */
    static final class Field {
        final String path;
        final String name;

        Field(String path, String name) {
            this.path = path;
            this.name = name;
        }

        /** Not a field path (or *): a constant, CASE WHEN, arithmetic… (standin.Expressions). */
        boolean expression() {
            return !path.equals("*") && !path.matches("[A-Za-z_][\\w.]*");
        }

        static List<Field> parse(String select) {
            List<Field> fields = new ArrayList<>();
            if (select == null || select.trim().isEmpty()) {
                fields.add(new Field("*", "*"));
                return fields;
            }
            for (String part : Expressions.split(select, ',')) {
                String p = part.trim();
                if (p.isEmpty()) {
                    continue;
                }
                String[] w = Expressions.item(p);
                fields.add(new Field(w[0], w[1] != null ? w[1] : w[0]));
            }
            return fields;
        }
    }

    /** The rows of a query as a row set (fields in the order selected). */
    public static kd.bos.algo.DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, orderBys, top);
        List<String> names = new ArrayList<>();
        for (Field f : Field.parse(selectFields)) {
            if (f.path.equals("*")) {
                for (DynamicObject r : rows) {
                    for (String k : r.values().keySet()) {
                        if (!names.contains(k)) {
                            names.add(k);
                        }
                    }
                }
            } else {
                names.add(f.name);
            }
        }
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object[] v = new Object[names.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.values().get(names.get(i));
            }
            data.add(v);
        }
        return new kd.bos.algo.DataSet(new kd.bos.algo.RowMeta(names.toArray(new String[0])), data);
    }
}
