/*
 * Called after an amount on a mobile expense row changes. A null amount counts as zero, and the
 * local-currency amount is recomputed through AmountUtils with the row's exchangerate and
 * expquotetype. A new reimbursement amount is also copied into the approved amount.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.propertychange;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.AmountUtils;

/**
 * Amounts of an expense row of the mobile daily reimbursement that follow its reimbursement and
 * approved amounts.
 */
public class DailyReimbursePropChange {

    /**
     * 报销金额变更：刷新本位币报销金额，核定金额取报销金额
     */
    public static void refreshAfterSetExpeAmount(Object propValue, int rowIndex, IDataModel model) {
        BigDecimal expenseAmount = propValue == null ? BigDecimal.ZERO : (BigDecimal) propValue;
        AmountUtils.refreshCurrAmount(model, expenseAmount, "currexpenseamount", "exchangerate", "expquotetype", rowIndex);
        // This overwrites any approved amount already entered, so the approved amount follows
        // every change of the reimbursement amount.
        model.setValue("expeapproveamount", expenseAmount, rowIndex);
    }

    /**
     * 核定金额变更：刷新本位币核定金额
     */
    public static void refreshAfterSetExpeAppoveAmount(Object propValue, int rowIndex, IDataModel model) {
        BigDecimal approveAmount = propValue == null ? BigDecimal.ZERO : (BigDecimal) propValue;
        AmountUtils.refreshCurrAmount(model, approveAmount, "expeapprovecurramount", "exchangerate", "expquotetype", rowIndex);
    }
}
