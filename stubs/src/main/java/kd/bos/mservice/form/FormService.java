// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mservice.form;

public class FormService {
    public String getAppId(String formId) {
        return null;
    }
}
