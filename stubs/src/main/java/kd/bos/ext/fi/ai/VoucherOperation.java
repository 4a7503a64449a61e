// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.ai;

/** What happened to a voucher (its value as text; delete's is "2"). */
public enum VoucherOperation {
    Create("0"),
    Submit("1"),
    Delete("2"),
    AdjustBillno("3");

    private final String value;

    VoucherOperation(String value) {
        this.value = value;
    }

    public String getName() {
        return name();
    }

    public String getValue() {
        return value;
    }
}
