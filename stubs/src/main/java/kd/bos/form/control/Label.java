// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

/** A label: its text and formatter. */
public class Label extends Control {
    private String text;
    private String formatter;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        shown("text=" + text);
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }
}
