package kd.fi.er.formplugin.mobile;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * A user text kept as its default text, resource key and resource app, translated when it is read.
 */
public class MultiLang implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;
    private final String resKey;
    private final String resApp;

    public MultiLang(String text, String resKey, String resApp) {
        this.text = text;
        this.resKey = resKey;
        this.resApp = resApp;
    }

    /**
     * Translated on every call rather than once when built, so a serialized instance carries only
     * the three keys.
     */
    public String getLocaleValue() {
        return ResManager.loadKDString(text, resKey, resApp);
    }
}
