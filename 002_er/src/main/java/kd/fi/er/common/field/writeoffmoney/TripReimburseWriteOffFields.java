package kd.fi.er.common.field.writeoffmoney;

/**
 * The amounts to pay come from the trip entries; loans are cleared in the clear-loan entry.
 */
public class TripReimburseWriteOffFields extends WriteOffFields {

    private static final TripReimburseWriteOffFields instance = new TripReimburseWriteOffFields();

    /**
     * The check amounts are keys of clearloanentry, not tripentry. Entry currency, rate, quote
     * type, original approve amount and expense amount stay null.
     */
    private TripReimburseWriteOffFields() {
        this.entryKey = "tripentry";
        this.approveAmtKey = "tripappamount";
        this.loanClearKey = "clearloanentry";
        this.loanClearCurrencyKey = "loancurrency";
        this.checkAmtOriKey = "loanclearoriamount";
        this.checkAmtKey = "loanclearamount";
        this.encashAmtKey = "encashamount";
    }

    public static TripReimburseWriteOffFields getInstance() {
        return instance;
    }
}
