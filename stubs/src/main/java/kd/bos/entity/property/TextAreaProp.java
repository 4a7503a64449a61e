// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A multi-line text field. */
public class TextAreaProp extends TextProp {
    public TextAreaProp() {
    }
}
