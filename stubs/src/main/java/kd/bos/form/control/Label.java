// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

public class Label extends Control {
    public Object setText(String text) {
        return null;
    }
    public void setFormatter(String text) {
    }
}
