// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void changeFlexStatus(Object panel, Boolean flag) {
        shown("flex " + panel + "=" + flag);
    }
}
