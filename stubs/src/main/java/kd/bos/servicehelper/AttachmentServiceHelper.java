// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {
    public static void rename(String uid, String name) {
    }
    public static void remove(Object value, Object value2, Object uid) {
    }
    public static List<Map<String, Object>> getAttachments(String formId, Object contractId, String text) {
        return null;
    }
    public static void upload(Object value, Object pkValue, String text, List<Map<String, Object>> newAttachmentDatas) {
    }
    public static String saveTempToFileService(String filePath, String text, Object value, Object value2, String attachmentName) {
        return null;
    }
}
