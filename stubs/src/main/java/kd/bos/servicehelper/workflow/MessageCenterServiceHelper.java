// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static String getChannelsOfMsgType(String text) {
        return null;
    }
    public static Map<String, Object> builMessageUrl(String entityNumber, String text, Long id, Map<String, Object> param) {
        return null;
    }
    public static List<String> getMessageTemplateByFilters(String text, String chNumber, String scene, String entityNumber) {
        return null;
    }
    public static long sendMessage(MessageInfo msg) {
        return 0;
    }
}
