// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

public class ClientViewProxy {
    public void setFieldProperty(String text, String text2, List<Map<String, Object>> needShowAttachData) {
    }
}
