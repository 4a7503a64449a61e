// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;
    public void setText(String json) {
        this.text = json;
        shown("text=" + json);
    }
    public String getText() {
        return text;
    }
}
