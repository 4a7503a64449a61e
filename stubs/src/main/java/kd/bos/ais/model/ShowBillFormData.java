// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ais.model;

/** The assistant's link to a bill: application, form and bill. */
public class ShowBillFormData {
    private final String appId;
    private final String formId;
    private final Long billId;

    public ShowBillFormData(String appId, String formId, Long billId) {
        this.appId = appId;
        this.formId = formId;
        this.billId = billId;
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public Long getBillId() {
        return billId;
    }
}
