/*
 * Maps an entity name to the shared field-name set for that bill type, choosing the set through
 * ErEntityTypeUtils type checks. Each of the three lookups returns null for a name none of its
 * checks accepts, so callers must handle null.
 */
package kd.fi.er.business.utils;

import kd.fi.er.common.field.expenseentry.DailyReimburseExpenseEntry;
import kd.fi.er.common.field.expenseentry.ExpenseEntryFields;
import kd.fi.er.common.field.expenseentry.TripReimburseExpenseEntry;
import kd.fi.er.common.field.head.ApplyPayBillHeadFields;
import kd.fi.er.common.field.head.BillHeadFields;
import kd.fi.er.common.field.head.DailyLoanBillHeadFields;
import kd.fi.er.common.field.head.DailyReimBillHeadFields;
import kd.fi.er.common.field.head.PrePayBillHeadFields;
import kd.fi.er.common.field.head.PublicReimBillHeadFields;
import kd.fi.er.common.field.head.TripReimBillHeadFields;
import kd.fi.er.common.field.head.TripReqBillHeadFields;
import kd.fi.er.common.field.writeoffmoney.DailyReimburseWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.WriteOffFields;

public class FieldNameHelper {
    public static BillHeadFields getBillHeadInstance( String entityName ) {
        // Checks run in a fixed order and the first match wins, so a name accepted by more than
        // one check gets the earlier bill type.
        if(ErEntityTypeUtils.isTripReqBill(entityName))
            return TripReqBillHeadFields.getInstance();
        else if(ErEntityTypeUtils.isTripReimburseBill(entityName))
            return TripReimBillHeadFields.getInstance();
        else if(ErEntityTypeUtils.isDailyReimburseBill(entityName))
            return DailyReimBillHeadFields.getInstance();
        else if(ErEntityTypeUtils.isPublicReimburseBill(entityName))
            return PublicReimBillHeadFields.getInstance();
        else if(ErEntityTypeUtils.isDailyLoanBill(entityName))
            return DailyLoanBillHeadFields.getInstance();
        else if(ErEntityTypeUtils.isPrePayBill(entityName))
            return PrePayBillHeadFields.getInstance();
        else if(ErEntityTypeUtils.isApplyPayBill(entityName))
            return ApplyPayBillHeadFields.getInstance();
        else
            return null;
    }
    public static WriteOffFields getWriteOffFields( String entityName ) {
        // Only daily and public reimbursement bills have write-off fields here, and both share the
        // daily reimbursement set.
        if (ErEntityTypeUtils.isDailyReimburseBill(entityName) || ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
            return DailyReimburseWriteOffFields.getInstance();
        } else {
            return null;
        }
    }
    public static ExpenseEntryFields getExpenseEntryFields( String entityName ) {
        // Daily and public reimbursement, daily loan, daily apply and prepay bills share the daily
        // expense-entry set; trip reimbursement has its own, and trip request and apply-pay bills
        // get null here though getBillHeadInstance handles them.
        if (ErEntityTypeUtils.isDailyReimburseBill(entityName) || ErEntityTypeUtils.isPublicReimburseBill(entityName)
                || ErEntityTypeUtils.isDailyLoanBill(entityName) || ErEntityTypeUtils.isDailyApplyBill(entityName)
                || ErEntityTypeUtils.isPrePayBill(entityName)) {
            return DailyReimburseExpenseEntry.getInstance();
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityName)) {
            return TripReimburseExpenseEntry.getInstance();
        } else {
            return null;
        }
    }

}
