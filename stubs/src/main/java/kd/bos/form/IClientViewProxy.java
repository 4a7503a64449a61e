// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    void setEntryProperty(String tableKey, String text, Map<String, Object> data);
    void addAction(String text, Object meta);
    void invokeControlMethod(String text, String text2, Object[] values);
}
