/*
 * One shared instance names this bill's head keys; here payamount is the cash amount and
 * payedamount the paid amount, unlike the approveamount bills.
 */
package kd.fi.er.common.field.head;

public class DailyReimBillHeadFields extends BillHeadFields {

    private static final DailyReimBillHeadFields instance = new DailyReimBillHeadFields();

    private DailyReimBillHeadFields() {
        this.encashAmtField = "payamount";
        this.payedAmtFiled = "payedamount";
    }

    public static DailyReimBillHeadFields getInstance() {
        return instance;
    }
}
