// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.runtime;

/** What the conversion did with one source bill. */
public class SourceBillReport {
    private final Object billId;
    private final String message;

    public SourceBillReport(Object billId, String message) {
        this.billId = billId;
        this.message = message;
    }

    @Override
    public String toString() {
        return billId + ": " + message;
    }
}
