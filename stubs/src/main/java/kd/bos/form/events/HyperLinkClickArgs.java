// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private HyperLinkClickEvent hyperLinkClickEvent;
    private String fieldName;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent, String fieldName) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
        this.fieldName = fieldName;
    }
    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }
    public void setCancel(boolean flag) {
        this.cancel = flag;
    }
    public boolean isCancel() {
        return cancel;
    }
    public String getFieldName() {
        return fieldName;
    }
}
