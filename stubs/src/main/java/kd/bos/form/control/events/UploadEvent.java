// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

public class UploadEvent {
    private String callbackKey;
    private Object[] urls;

    public UploadEvent(String callbackKey, Object[] urls) {
        this.callbackKey = callbackKey;
        this.urls = urls;
    }
    public String getCallbackKey() {
        return callbackKey;
    }
    public Object[] getUrls() {
        return urls;
    }
}
