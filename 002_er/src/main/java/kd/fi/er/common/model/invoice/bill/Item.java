package kd.fi.er.common.model.invoice.bill;

/**
 * The item base data a bill's expense rows point to, with the key of its "may be offset" flag:
 * trip expense items keep it in "isoffset", expense items in "offset".
 */
public enum Item {
    /**
     * The constant name is not the flag key; read the flag through getIsOffsetKey().
     */
    TripItem("isoffset"),
    ExpenseItem("offset");

    private final String isOffsetKey;

    Item(String isOffsetKey) {
        this.isOffsetKey = isOffsetKey;
    }

    public String getIsOffsetKey() {
        return isOffsetKey;
    }
}
