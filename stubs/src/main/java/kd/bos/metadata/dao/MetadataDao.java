// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.dao;

public class MetadataDao {
    public static Object readRuntimeMeta(Object value, Object value2) {
        return null;
    }
    public static String getIdByNumber(String templateFormId, Object value) {
        return null;
    }
}
