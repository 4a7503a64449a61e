// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return null;
    }
    public void setCancel(boolean flag) {
    }
    public String getFieldName() {
        return null;
    }
}
