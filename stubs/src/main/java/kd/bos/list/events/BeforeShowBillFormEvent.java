// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent {
    private BillShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(BillShowParameter parameter) {
        this.parameter = parameter;
    }
    public BillShowParameter getParameter() {
        return parameter;
    }
    public void setCancel(boolean flag) {
        this.cancel = flag;
    }
    public boolean isCancel() {
        return cancel;
    }
}
