// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

public class OnGetControlArgs {
    private String key;
    private Object control;

    public OnGetControlArgs() {
    }

    public void setControl(Object grid) {
        this.control = grid;
    }
    /**
     * Always null here, as nothing sets it; the platform's event names the control asked for.
     */
    public String getKey() {
        return key;
    }
}
