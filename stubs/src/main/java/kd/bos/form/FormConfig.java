// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

/** The configuration of a form: caption, plug-ins, model type and the list it selects from. */
public class FormConfig {
    private final String formId;
    private kd.bos.dataentity.entity.LocaleString caption;
    private String appId;
    private String modelType = "BillFormModel";
    private String f7ListFormId = "bos_listf7";
    private ShowType showType = ShowType.MainNewTabPage;
    private Object listUserOption;
    private final List<Plugin> plugins = new ArrayList<>();

    public FormConfig(String formId) {
        this.formId = formId;
        this.caption = new kd.bos.dataentity.entity.LocaleString(formId);
    }

    public String getFormId() {
        return formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public ShowType getShowType() {
        return showType;
    }

    public Object getListUserOption() {
        return listUserOption;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
