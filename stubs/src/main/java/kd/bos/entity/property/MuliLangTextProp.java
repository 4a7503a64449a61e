// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A text field kept per language. */
public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp(String name, Class<?> type) {
        super(name, type);
    }
}
