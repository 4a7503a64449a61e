// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

import java.util.Map;

/** How a form is opened: where it shows, and its size. */
public class OpenStyle {
    private ShowType showType;
    private String targetKey;
    private StyleCss inlineStyleCss;
    private final java.util.Map<String, String> custParam = new java.util.LinkedHashMap<>();

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public java.util.Map<String, String> getCustParam() {
        return custParam;
    }

    public void setCustParam(java.util.Map<String, String> params) {
        custParam.putAll(params);
    }

    @Override
    public String toString() {
        return String.valueOf(showType) + (targetKey == null ? "" : " in " + targetKey);
    }
}
