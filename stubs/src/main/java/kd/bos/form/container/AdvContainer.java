// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.container;

public class AdvContainer extends Container {
    public void setCollapse(boolean flag) {
        super.setCollapse(flag);
    }
}
