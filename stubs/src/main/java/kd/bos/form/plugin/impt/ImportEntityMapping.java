// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.plugin.impt;

import kd.bos.entity.MainEntityType;
import standin.Metadata;

/** The entity the imported bills are of. */
public class ImportEntityMapping {
    private final String entityName;

    public ImportEntityMapping(String entityName) {
        this.entityName = entityName;
    }

    public MainEntityType getEntityType() {
        return Metadata.type(entityName);
    }
}
