// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

public class CodeEdit extends Control {
    public void setText(String json) {
    }
    public String getText() {
        return null;
    }
}
