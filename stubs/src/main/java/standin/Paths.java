// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

/** The values of a dotted property path (`a`, `a.b.c`, `entry.field`) in an entity. */
public final class Paths {
    private Paths() {
    }

    /** Every value the path reaches: one per entry row on a path through an entry. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o instanceof DynamicObject) {
                    Object v = step((DynamicObject) o, segs[i]);
                    if (v instanceof DynamicObjectCollection && i < segs.length - 1) {
                        next.addAll((DynamicObjectCollection) v);
                    } else if (v instanceof MulBasedataDynamicObjectCollection) {
                        for (DynamicObject row : (DynamicObjectCollection) v) {
                            next.add(row.get("fbasedataid") != null ? row.get("fbasedataid") : row);
                        }
                    } else {
                        next.add(v);
                    }
                } else if (o != null && (segs[i].equals("id") || segs[i].equals("masterid"))) {
                    next.add(o);
                }
            }
            current = next;
        }
        return current;
    }

    /** One step of a path; `x_id` is the key of reference `x`, `masterid` the object's own key when absent. */
    private static Object step(DynamicObject o, String seg) {
        if (o.values().containsKey(seg)) {
            return o.values().get(seg);
        }
        if (o.containsProperty(seg)) {
            return peek(o, seg);
        }
        if (seg.endsWith("_id")) {
            Object ref = o.get(seg.substring(0, seg.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (seg.equals("masterid")) {
            return o.getPkValue();
        }
        return null;
    }

    /** A value read without changing the object: an entry it has no rows for is an empty collection not put into it. */
    private static Object peek(DynamicObject o, String name) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = o.getDynamicObjectType() == null ? null : o.getDynamicObjectType().getProperty(name);
        if (p != null && p.isCollection() && !o.values().containsKey(p.getName())) {
            if (p instanceof kd.bos.entity.property.MulBasedataProp) {
                return new MulBasedataDynamicObjectCollection();
            }
            return new DynamicObjectCollection(p instanceof kd.bos.entity.property.EntryProp
                ? ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType() : null, null);
        }
        return o.get(name);
    }

    /** The chain of entries (entry, sub-entry) the paths go through, longest first found. */
    public static List<String> entryPath(DynamicObject obj, List<String> paths) {
        List<String> best = Collections.emptyList();
        for (String p : paths) {
            List<String> chain = new ArrayList<>();
            DynamicObject at = obj;
            String[] segs = p.split("\\.");
            for (int i = 0; i < segs.length - 1 && at != null; i++) {
                Object v = at.values().containsKey(segs[i]) ? at.values().get(segs[i])
                    : at.getDynamicObjectType() != null && at.getDynamicObjectType().getProperty(segs[i]) != null
                        && at.getDynamicObjectType().getProperty(segs[i]).isCollection() ? peek(at, segs[i]) : null;
                if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                    chain.add(segs[i]);
                    DynamicObjectCollection rows = (DynamicObjectCollection) v;
                    at = rows.isEmpty() ? new DynamicObject(rows.getDynamicObjectType()) : rows.get(0);
                } else {
                    break;
                }
            }
            if (chain.size() > best.size()) {
                best = chain;
            }
        }
        return best;
    }

    /** The rows a query makes of an object: one per row of the entry chain (one row when there is none). */
    public static List<Context> contexts(DynamicObject obj, List<String> entryPath) {
        List<Context> out = new ArrayList<>();
        expand(obj, obj, entryPath, 0, new ArrayList<>(), out);
        return out;
    }

    private static void expand(DynamicObject root, DynamicObject at, List<String> entryPath, int depth, List<DynamicObject> rows,
        List<Context> out) {
        if (depth == entryPath.size()) {
            out.add(new Context(root, entryPath, new ArrayList<>(rows)));
            return;
        }
        // read without creating: a stored object is not changed by a query
        Object v = at.values().get(entryPath.get(depth));
        DynamicObjectCollection coll = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection();
        if (coll.isEmpty()) {
            // an object without rows still gives a row (left join)
            List<DynamicObject> r = new ArrayList<>(rows);
            r.add(null);
            out.add(new Context(root, entryPath.subList(0, depth + 1), r));
            return;
        }
        for (DynamicObject row : coll) {
            rows.add(row);
            expand(root, row, entryPath, depth + 1, rows, out);
            rows.remove(rows.size() - 1);
        }
    }

    /** An object with one chosen row of each entry in the chain. */
    public static final class Context {
        private final DynamicObject root;
        private final List<String> entryPath;
        private final List<DynamicObject> rows;

        Context(DynamicObject root, List<String> entryPath, List<DynamicObject> rows) {
            this.root = root;
            this.entryPath = entryPath;
            this.rows = rows;
        }

        public List<Object> values(String path) {
            String[] segs = path.split("\\.");
            int k = 0;
            while (k < entryPath.size() && k < segs.length - 1 && segs[k].equals(entryPath.get(k))) {
                k++;
            }
            if (k == 0) {
                return Paths.values(root, path);
            }
            DynamicObject row = rows.get(k - 1);
            if (row == null) {
                return new ArrayList<>();
            }
            String rest = String.join(".", java.util.Arrays.copyOfRange(segs, k, segs.length));
            return Paths.values(row, rest);
        }
    }
}
