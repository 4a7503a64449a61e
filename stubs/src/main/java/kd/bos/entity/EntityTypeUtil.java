// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/** Lists the fields of an entity a filter can use: head and entry fields, and the number and name of references. */
public class EntityTypeUtil {
    public List<FilterField> getFilterFields(MainEntityType entityType, boolean withEntries) {
        List<FilterField> fields = new ArrayList<>();
        for (EntityType t : entityType.getAllEntities().values()) {
            if (t != entityType && !withEntries) {
                continue;
            }
            String prefix = t == entityType ? "" : t.getName() + ".";
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof EntryProp) {
                    continue;
                }
                fields.add(new FilterField(prefix + p.getName()));
                if (p instanceof BasedataProp) {
                    fields.add(new FilterField(prefix + p.getName() + ".number"));
                    fields.add(new FilterField(prefix + p.getName() + ".name"));
                }
            }
        }
        return fields;
    }
}
