/*
 * One shared instance names this bill's head keys: payamount for the cash amount and payedamount
 * for the paid amount, as DailyReimBillHeadFields does.
 */
package kd.fi.er.common.field.head;

public class PublicReimBillHeadFields extends BillHeadFields {

    private static final PublicReimBillHeadFields instance = new PublicReimBillHeadFields();

    private PublicReimBillHeadFields() {
        this.encashAmtField = "payamount";
        this.payedAmtFiled = "payedamount";
    }

    public static PublicReimBillHeadFields getInstance() {
        return instance;
    }
}
