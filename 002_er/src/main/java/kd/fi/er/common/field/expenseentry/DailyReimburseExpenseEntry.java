/*
 * Singleton that fills the shared expense-entry keys with the daily reimbursement bill's names:
 * entries under expenseentryentity and approved amounts in expeapproveamount and
 * expeapprovecurramount. It inherits false from isTripExpenseEntry.
 */
package kd.fi.er.common.field.expenseentry;

public class DailyReimburseExpenseEntry extends ExpenseEntryFields {

    private static final DailyReimburseExpenseEntry instance = new DailyReimburseExpenseEntry();

    private DailyReimburseExpenseEntry() {
        entryKey = "expenseentryentity";
        currencyKey = "currency";
        quoteType = "expquotetype";
        entryExchangerateKey = "exchangerate";
        oriApproveAmtKey = "expeapproveamount";
        curApproveAmtKey = "expeapprovecurramount";
    }

    public static DailyReimburseExpenseEntry getInstance() {
        return instance;
    }
}
