// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The links between bills made by conversions: a target row and the source row it came from. */
public final class Links {
    /** A link: source entity, bill and entry row; target entity, bill and entry row (0 for the head). */
    public static final class Link {
        public final String srcEntity;
        public final String srcEntry;
        public final long srcBillId;
        public final long srcEntryId;
        public final String tgtEntity;
        public final String tgtEntry;
        public final long tgtBillId;
        public final long tgtEntryId;

        public Link(String srcEntity, String srcEntry, long srcBillId, long srcEntryId, String tgtEntity, String tgtEntry,
            long tgtBillId, long tgtEntryId) {
            this.srcEntity = srcEntity;
            this.srcEntry = srcEntry;
            this.srcBillId = srcBillId;
            this.srcEntryId = srcEntryId;
            this.tgtEntity = tgtEntity;
            this.tgtEntry = tgtEntry;
            this.tgtBillId = tgtBillId;
            this.tgtEntryId = tgtEntryId;
        }

        @Override
        public String toString() {
            return srcEntity + "#" + srcBillId + "/" + srcEntryId + " -> " + tgtEntity + "#" + tgtBillId + "/" + tgtEntryId;
        }
    }

    private static final List<Link> LINKS = new CopyOnWriteArrayList<>();

    private Links() {
    }

    public static void add(Link link) {
        LINKS.add(link);
    }

    public static void clear() {
        LINKS.clear();
    }

    public static List<Link> all() {
        return LINKS;
    }

    private static final java.util.Map<Long, String[]> TABLES = new java.util.concurrent.ConcurrentHashMap<>();

    /** The table id of an entity's head (entry key: the entity name, or null) or of an entry. */
    public static long tableId(String entity, String entry) {
        String key = entry == null || entry.isEmpty() ? entity : entry;
        long id = Math.abs((long) (entity + "/" + key).hashCode());
        TABLES.putIfAbsent(id, new String[] {entity, key});
        return id;
    }

    /** The entity and entry key of a table id. */
    public static String[] table(long tableId) {
        return TABLES.get(tableId);
    }

    public static List<Link> fromSource(String srcEntity, long srcBillId) {
        List<Link> out = new ArrayList<>();
        for (Link l : LINKS) {
            if (l.srcEntity.equals(srcEntity) && l.srcBillId == srcBillId) {
                out.add(l);
            }
        }
        return out;
    }

    public static List<Link> toTarget(String tgtEntity, long tgtBillId) {
        List<Link> out = new ArrayList<>();
        for (Link l : LINKS) {
            if (l.tgtEntity.equals(tgtEntity) && l.tgtBillId == tgtBillId) {
                out.add(l);
            }
        }
        return out;
    }
}
