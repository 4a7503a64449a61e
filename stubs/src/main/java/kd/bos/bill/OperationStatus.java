// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.bill;

/** Whether a form is opened to add, edit or view. */
public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
