// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.entity;

/** The value of a multi-language field as an entity holds it. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    /** The text in the default language. */
    public String getDefaultItem() {
        return getLocaleValue();
    }
}
