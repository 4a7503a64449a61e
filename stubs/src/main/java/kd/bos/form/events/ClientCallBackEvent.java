// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

public class ClientCallBackEvent {
    private String name;

    public ClientCallBackEvent(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
}
