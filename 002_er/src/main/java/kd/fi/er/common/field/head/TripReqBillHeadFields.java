/*
 * One shared instance names this bill's head keys: approveamount for the cash amount and payamount
 * for the paid amount.
 */
package kd.fi.er.common.field.head;

public class TripReqBillHeadFields extends BillHeadFields {

    private static final TripReqBillHeadFields instance = new TripReqBillHeadFields();

    private TripReqBillHeadFields() {
        this.encashAmtField = "approveamount";
        this.payedAmtFiled = "payamount";
    }

    public static TripReqBillHeadFields getInstance() {
        return instance;
    }
}
