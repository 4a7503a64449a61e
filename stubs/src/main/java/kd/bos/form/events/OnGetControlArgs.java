// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

public class OnGetControlArgs {
    public void setControl(Object grid) {
    }
    public String getKey() {
        return null;
    }
}
