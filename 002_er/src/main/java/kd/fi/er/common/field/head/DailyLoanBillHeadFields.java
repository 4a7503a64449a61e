/*
 * One shared instance, built when the class loads, names this bill's head keys: approveamount for
 * the cash amount and payamount for the paid amount.
 */
package kd.fi.er.common.field.head;

public class DailyLoanBillHeadFields extends BillHeadFields {

    private static final DailyLoanBillHeadFields instance = new DailyLoanBillHeadFields();

    private DailyLoanBillHeadFields() {
        this.encashAmtField = "approveamount";
        this.payedAmtFiled = "payamount";
    }

    public static DailyLoanBillHeadFields getInstance() {
        return instance;
    }
}
