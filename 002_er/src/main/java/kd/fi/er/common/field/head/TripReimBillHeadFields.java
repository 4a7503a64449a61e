/*
 * One shared instance names this bill's head keys: encashamount for the cash amount, a key no
 * other head class here uses, and payamount for the paid amount.
 */
package kd.fi.er.common.field.head;

public class TripReimBillHeadFields extends BillHeadFields {

    private static final TripReimBillHeadFields instance = new TripReimBillHeadFields();

    private TripReimBillHeadFields() {
        this.encashAmtField = "encashamount";
        this.payedAmtFiled = "payamount";
    }

    public static TripReimBillHeadFields getInstance() {
        return instance;
    }
}
