// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.bill;

/** The status a bill is opened in. */
public enum BillOperationStatus {
    ADDNEW,
    EDIT,
    VIEW,
    SUBMIT,
    AUDIT;

    public int getValue() {
        return ordinal();
    }
}
