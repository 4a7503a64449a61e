// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;

public class MenuItem extends Control {
    public void addClickListener(ClickListener clickListener) {
    }
}
