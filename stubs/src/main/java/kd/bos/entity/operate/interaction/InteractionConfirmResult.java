// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.operate.interaction;

public class InteractionConfirmResult {
    public Object getResults() {
        return null;
    }
    public static InteractionConfirmResult fromJsonString(String confirmResultString) {
        return null;
    }
}
