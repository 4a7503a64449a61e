// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

import java.util.Map;

/** What a view sends its client: actions, control method calls, entry cell properties. */
public interface IClientViewProxy {
    void addAction(String action, Object params);

    void invokeControlMethod(String controlKey, String method, Object... args);

    void setEntryProperty(String entryKey, String property, Map<String, Object> data);
}
