/*
 * One shared instance names this bill's head keys: approveamount holds the cash amount and
 * payamount holds the paid amount.
 */
package kd.fi.er.common.field.head;

public class PrePayBillHeadFields extends BillHeadFields {

    private static final PrePayBillHeadFields instance = new PrePayBillHeadFields();

    private PrePayBillHeadFields() {
        this.encashAmtField = "approveamount";
        this.payedAmtFiled = "payamount";
    }

    public static PrePayBillHeadFields getInstance() {
        return instance;
    }
}
