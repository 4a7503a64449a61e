/*
 * One shared instance names this bill type's head keys: approveamount for the cash amount and
 * payamount for the paid amount.
 */
package kd.fi.er.common.field.head;

public class ApplyPayBillHeadFields extends BillHeadFields {

    private static final ApplyPayBillHeadFields instance = new ApplyPayBillHeadFields();

    private ApplyPayBillHeadFields() {
        this.encashAmtField = "approveamount";
        this.payedAmtFiled = "payamount";
    }

    public static ApplyPayBillHeadFields getInstance() {
        return instance;
    }
}
