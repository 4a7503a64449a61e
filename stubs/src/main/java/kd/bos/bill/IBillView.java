// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.bill;

import kd.bos.form.IFormView;

/** The view of a bill form. */
public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus status);
}
