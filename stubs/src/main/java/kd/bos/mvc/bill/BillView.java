// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.mvc.form.FormView;

/** The view of a bill form. */
public class BillView extends FormView implements IBillView {
    public void setBillStatus(BillOperationStatus status) {
        if (getFormShowParameter() instanceof BillShowParameter) {
            ((BillShowParameter) getFormShowParameter()).setBillStatus(status);
        }
        record("billStatus " + status);
    }
}
