// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mservice.form;

import kd.bos.form.FormMetadataCache;

/** Form facts from the form configurations. */
public class FormService {
    public String getAppId(String formId) {
        return FormMetadataCache.getFormConfig(formId).getAppId();
    }
}
