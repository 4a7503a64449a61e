package kd.fi.er.formplugin.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Copies entry rows between a child page and its parent bill: rows are appended or one parent row
 * is overwritten, property by property, sub-entries included. Only properties that both sides carry
 * are copied.
 */
public class EntryCopyUtil {

    private static final String SEQ = "seq";

    /**
     * Appends a copy of every source row to the target collection; each new row gets its position as
     * seq.
     */
    public static void copyColl2TargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection sourceColl) {
        if (targetColl == null || sourceColl == null) {
            return;
        }
        for (DynamicObject sourceRow : sourceColl) {
            // addNew appends the row, so the size is the new row's position. With 3 rows already
            // there, the new row gets seq 4.
            DynamicObject targetRow = targetColl.addNew();
            // seq is excluded so the source position is not copied over the new one.
            copyDynamicObject(sourceRow, targetRow, Collections.singleton(SEQ));
            if (targetRow.containsProperty(SEQ)) {
                targetRow.set(SEQ, targetColl.size());
            }
        }
    }

    /**
     * Overwrites the target row at index with the first source row (the row edited on the child
     * page); the target row keeps its seq.
     */
    public static void updateColl2TargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection sourceColl, int index) {
        // An out-of-range index or an empty source does nothing and throws nothing.
        if (targetColl == null || sourceColl == null || sourceColl.isEmpty() || index < 0 || index >= targetColl.size()) {
            return;
        }
        copyDynamicObject(sourceColl.get(0), targetColl.get(index), Collections.singleton(SEQ));
    }

    /**
     * Copies the values of source into target, except the named properties; a sub-entry of the
     * target is replaced by copies of the source's rows.
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, Set<String> excludeProps) {
        for (IDataEntityProperty prop : source.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            // Properties the target lacks are skipped silently, so entry types that differ copy
            // only what they share.
            if (excludeProps.contains(name) || !target.containsProperty(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetSubColl = target.getDynamicObjectCollection(name);
                // The target's sub-entry is cleared, then filled row by row. Its old rows are
                // lost, and nested rows get fresh seq values the same way.
                targetSubColl.clear();
                copyColl2TargetColl(targetSubColl, (DynamicObjectCollection) value);
            } else {
                target.set(name, value);
            }
        }
    }
}
