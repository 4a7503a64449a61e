// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

/** Attachments of bills, by form, bill key and panel: each a map (uid, name, url...). */
public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new ConcurrentHashMap<>();

    /** A new host process (the runner): no attachments. */
    public static void clear() {
        ATTACHMENTS.clear();
    }

    private static String key(Object formId, Object pkId, String panel) {
        return formId + "/" + pkId + "/" + panel;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String panel) {
        return new ArrayList<>(ATTACHMENTS.getOrDefault(key(formId, pkId, panel), List.of()));
    }

    /** The attachments uploaded to a bill's panel: that panel's data. */
    public static List<Map<String, Object>> panelData(String formId, Object pkId, String panel) {
        return ATTACHMENTS.computeIfAbsent(key(formId, pkId, panel), k -> new ArrayList<>());
    }

    public static void upload(String formId, Object pkId, String panel, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> list = panelData(formId, pkId, panel);
        for (Map<String, Object> a : attachments) {
            list.add(new LinkedHashMap<>(a));
        }
    }

    public static void remove(String formId, Object pkId, Object uid) {
        for (Map.Entry<String, List<Map<String, Object>>> e : ATTACHMENTS.entrySet()) {
            if (e.getKey().startsWith(formId + "/" + pkId + "/")) {
                e.getValue().removeIf(a -> String.valueOf(uid).equals(String.valueOf(a.get("uid"))));
            }
        }
    }

    public static void rename(String uid, String name) {
        for (List<Map<String, Object>> list : ATTACHMENTS.values()) {
            for (Map<String, Object> a : list) {
                if (uid.equals(String.valueOf(a.get("uid")))) {
                    a.put("name", name);
                }
            }
        }
    }

    /** Moves a temporary file into the file service; returns its path there. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
        String path = appId + "/" + formId + "/" + pkId + "/" + name;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in == null ? new ByteArrayInputStream(new byte[0]) : in));
    }
}
