// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.dao;

import kd.bos.metadata.form.FormMetadata;

/** Reads designer metadata: there is none here, so a form's metadata holds no controls. */
public class MetadataDao {
    /** The metadata id of a form number (the number itself here). */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        return new FormMetadata(id);
    }
}
