// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The form configurations of the process, one per form id. */
public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, FormConfig::new);
    }

    public static FormConfig getMobListFormConfig(String formId) {
        return getFormConfig(formId);
    }
}
