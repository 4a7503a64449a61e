// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.entity;

/** A text kept per language; the current language is zh_CN unless the request context says otherwise. */
public interface ILocaleString {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    void setLocaleValue_zh_CN(String value);

    String getLocaleValue_zh_TW();

    void setLocaleValue_zh_TW(String value);

    String getLocaleValue_en();

    void setLocaleValue_en(String value);
}
