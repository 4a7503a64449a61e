// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.lang;

/** The language of the current request (zh_CN here). */
public enum Lang {
    zh_CN("zh-CN");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    public static Lang get() {
        return zh_CN;
    }

    public String getLangTag() {
        return langTag;
    }
}
