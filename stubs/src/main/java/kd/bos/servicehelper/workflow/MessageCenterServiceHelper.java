// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * The message centre: there is none here. Messages sent are kept (the runner prints them); the
 * message templates are the records of entity "msg_template" (type, channel, scene, entity; number).
 */
public class MessageCenterServiceHelper {
    /**
     * Always empty here, where the platform answers the channels set for the message type.
     */
    public static String getChannelsOfMsgType(String text) {
        return "";
    }
    public static Map<String, Object> builMessageUrl(String entityNumber, String text, Long id, Map<String, Object> param) {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("url", System.getProperty("standin.contextPath", "http://127.0.0.1:8080/ierp/") + "index.html?formId=" + entityNumber + "&pkId=" + id);
        return m;
    }
    public static List<String> getMessageTemplateByFilters(String type, String chNumber, String scene, String entityNumber) {
        List<String> numbers = new java.util.ArrayList<>();
        kd.bos.orm.query.QFilter[] filters = {new kd.bos.orm.query.QFilter("type", "=", type), new kd.bos.orm.query.QFilter("channel", "=", chNumber),
            new kd.bos.orm.query.QFilter("scene", "=", scene), new kd.bos.orm.query.QFilter("entity", "=", entityNumber)};
        for (kd.bos.dataentity.entity.DynamicObject t : standin.Store.load("msg_template", filters)) {
            numbers.add(t.containsProperty("number") ? t.getString("number") : String.valueOf(t.getPkValue()));
        }
        return numbers;
    }
    public static long sendMessage(MessageInfo msg) {
        long id = standin.Store.nextId();
        standin.Journal.add("message " + msg);
        return id;
    }
}
