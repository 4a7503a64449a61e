// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

public class CustomEventArgs {
    private String eventArgs;
    private String eventName;

    public CustomEventArgs(String eventArgs, String eventName) {
        this.eventArgs = eventArgs;
        this.eventName = eventName;
    }
    public String getEventArgs() {
        return eventArgs;
    }
    public String getEventName() {
        return eventName;
    }
}
