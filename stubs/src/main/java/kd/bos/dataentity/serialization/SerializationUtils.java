// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.serialization;

public class SerializationUtils {
    public static Object deSerializeFromBase64(String adminOrgsCache) {
        return null;
    }
    public static String serializeToBase64(Object downNodes) {
        return null;
    }
    public static <T> T fromJsonString(Object result, Class classValue) {
        return null;
    }
    public static String toJsonString(Object params) {
        return null;
    }
}
