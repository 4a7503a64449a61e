// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The message centre: there is none here; messages sent are written to the log. */
public class MessageCenterServiceHelper {
    public static String getChannelsOfMsgType(String text) {
        return "";
    }
    public static Map<String, Object> builMessageUrl(String entityNumber, String text, Long id, Map<String, Object> param) {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("url", System.getProperty("standin.contextPath", "http://127.0.0.1:8080/ierp/") + "index.html?formId=" + entityNumber + "&pkId=" + id);
        return m;
    }
    public static List<String> getMessageTemplateByFilters(String text, String chNumber, String scene, String entityNumber) {
        return new java.util.ArrayList<>();
    }
    public static long sendMessage(MessageInfo msg) {
        long id = standin.Store.nextId();
        standin.Log.line("message", id + " " + msg);
        return id;
    }
}
