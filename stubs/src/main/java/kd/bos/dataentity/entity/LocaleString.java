// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

/** A text per language code (zh_CN, zh_TW, en). */
public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    /**
     * This stub always uses zh_CN, whereas the platform's LocaleString follows the current
     * request's language.
     */
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        String v = get(CURRENT);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    public String getLocaleValue_en() {
        return get("en");
    }

    public void setLocaleValue_en(String value) {
        put("en", value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
