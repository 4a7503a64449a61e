// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent {
    public BillShowParameter getParameter() {
        return null;
    }
    public void setCancel(boolean flag) {
    }
}
