// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/** The client side of a view: it records what the view would send to the client. */
public class ClientViewProxy implements IClientViewProxy {
    private final List<String> sent = new ArrayList<>();

    public void addAction(String action, Object params) {
        sent.add("action " + action + " " + params);
    }

    public void invokeControlMethod(String controlKey, String method, Object... args) {
        sent.add("invoke " + controlKey + "." + method + Arrays.toString(args));
    }

    public void setEntryProperty(String entryKey, String property, Map<String, Object> data) {
        sent.add("entryProperty " + entryKey + "." + property + " " + data);
    }

    public void setFieldProperty(String fieldKey, String property, Object value) {
        sent.add("fieldProperty " + fieldKey + "." + property + " " + value);
    }

    public List<String> getSent() {
        return sent;
    }
}
