/*
 * A mutable context handed from step to step. The plugin is set once. buildParam and its
 * customParam map are created with the context and never replaced, so every step adds to the same
 * objects, and the last write to any property or key wins.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.ShowType;

/**
 * 一键报销各处理步骤共享的上下文：发起的插件和逐步组装的打开单据参数。
 */
public class QuickReimContext {

    /**
     * Null until setPlugin is called.
     */
    private AbstractBillPlugIn plugin;
    /**
     * Final and created eagerly, so getBuildParam never returns null and always returns the same
     * object.
     */
    private final BuildParam buildParam = new BuildParam();

    public AbstractBillPlugIn getPlugin() {
        return plugin;
    }

    public void setPlugin(AbstractBillPlugIn plugin) {
        this.plugin = plugin;
    }

    public BuildParam getBuildParam() {
        return buildParam;
    }

    /**
     * 打开单据的参数：单据标识、标题、打开方式和自定义参数
     */
    public static class BuildParam {
        private String formId;
        private String caption;
        private ShowType showType;
        /**
         * getCustomParam returns this live map, not a copy, so changes made through it show up in
         * the context. Putting an existing key again replaces its value.
         */
        private final Map<String, Object> customParam = new HashMap<>();

        public String getFormId() {
            return formId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public ShowType getShowType() {
            return showType;
        }

        public void setShowType(ShowType showType) {
            this.showType = showType;
        }

        public Map<String, Object> getCustomParam() {
            return customParam;
        }

        public void putCustomParam(String key, Object value) {
            customParam.put(key, value);
        }
    }
}
