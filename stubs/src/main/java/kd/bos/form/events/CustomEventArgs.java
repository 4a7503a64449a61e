// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

public class CustomEventArgs {
    public String getEventArgs() {
        return null;
    }
    public String getEventName() {
        return null;
    }
}
