// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.operate;

/** The Copy operation of a form. */
public class Copy extends FormOperate {
    private String viewBillFormId;

    public void setViewBillFormId(String viewBillFormId) {
        this.viewBillFormId = viewBillFormId;
    }
}
