// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** What a bill form is opened with: also the bill's primary key and bill status. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    @Override
    protected String shownDetails() {
        return ", billStatus=" + billStatus + (pkId == null ? "" : ", pkId=" + pkId);
    }

    public String getBillStatusValue() {
        return billStatus == null ? null : String.valueOf(billStatus.ordinal());
    }
}
