// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(Object value, Object value2, String uuid, String name) {
        return uuid + "/" + name;
    }
}
