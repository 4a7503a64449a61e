/*
 * Singleton that fills the expense-entry keys with the trip reimbursement bill's names: entries
 * under entryentity and approved amounts in orientryappamount and entryappamount. It overrides
 * isTripExpenseEntry to return true, so callers can branch on the kind of bill.
 */
package kd.fi.er.common.field.expenseentry;

public class TripReimburseExpenseEntry extends ExpenseEntryFields {

    private static final TripReimburseExpenseEntry instance = new TripReimburseExpenseEntry();

    private TripReimburseExpenseEntry() {
        entryKey = "entryentity";
        currencyKey = "currency";
        quoteType = "detailquotetype";
        entryExchangerateKey = "exchangerate";
        oriApproveAmtKey = "orientryappamount";
        curApproveAmtKey = "entryappamount";
    }

    public static TripReimburseExpenseEntry getInstance() {
        return instance;
    }

    @Override
    public boolean isTripExpenseEntry() {
        return true;
    }
}
