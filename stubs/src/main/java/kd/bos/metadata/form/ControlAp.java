// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.form;

public class ControlAp<T> {
    public Object createControl() {
        return null;
    }
    public Object buildRuntimeControl() {
        return null;
    }
    public Object getName() {
        return null;
    }
    public String getKey() {
        return null;
    }
}
