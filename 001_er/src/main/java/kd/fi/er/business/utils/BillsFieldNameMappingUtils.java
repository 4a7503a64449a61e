package kd.fi.er.business.utils;

import kd.bos.form.IFormView;

/**
 * 单据字段名映射: the expense-entry and loan-clearing field keys of the bill shown in a view. The
 * daily reimbursement bill (and every other bill with an expense entry) clears loans in
 * "writeoffmoney", the trip reimbursement bill in "clearloanentry".
 * <p>
 * {@link #loanClearEntryCheck(IFormView)} sets the keys for the view's bill; callers read them
 * right after.
 */
public class BillsFieldNameMappingUtils {

    /** 费用明细分录 */
    public static String entryKey;
    /** 费用明细币别 */
    public static String entryCurrencyKey;
    /** 费用明细汇率 */
    public static String entryExchangerateKey;
    /** 费用明细核定金额(原币) */
    public static String approveAmtOriKey;
    /** 冲借款分录 */
    public static String loanClearKey;
    /** 冲借款分录币别 */
    public static String loanClearCurrencyKey;
    /** 冲借款金额(原币) */
    public static String checkAmtOriKey;
    /** 冲借款金额(本位币) */
    public static String checkAmtKey;
    /** 借款余额(原币) */
    public static String loanBalanceOriAmtkey;
    /** 借款余额(本位币) */
    public static String loanBalanceAmtkey;

    private BillsFieldNameMappingUtils() {
    }

    public static boolean isDailyReimburse(IFormView view) {
        return ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId());
    }

    public static boolean isTripReimburse(IFormView view) {
        return ErEntityTypeUtils.isTripReimburseBill(view.getEntityId());
    }

    /**
     * Sets the field keys for the bill of the view.
     */
    public static synchronized void loanClearEntryCheck(IFormView view) {
        // Only the trip reimbursement bill gets the trip keys. Every other entity, unknown ones
        // included, gets the expense-entry keys.
        if (isTripReimburse(view)) {
            // The keys are static and shared by all views. synchronized only orders the writes, so
            // read them straight after this call, before another view sets them again.
            entryKey = "tripentry";
            entryCurrencyKey = "tripcurrency";
            entryExchangerateKey = "tripexchangerate";
            approveAmtOriKey = "triporiamount";
            loanClearKey = "clearloanentry";
            loanClearCurrencyKey = "loancurrency";
            checkAmtOriKey = "loanclearoriamount";
            checkAmtKey = "loanclearamount";
            loanBalanceOriAmtkey = "loanoribalanceamount";
            loanBalanceAmtkey = "loanaccbalanceamount";
        } else {
            entryKey = "expenseentryentity";
            entryCurrencyKey = "entrycurrency";
            entryExchangerateKey = "exchangerate";
            approveAmtOriKey = "expeapproveamount";
            loanClearKey = "writeoffmoney";
            // Both branches use the same loan currency key.
            loanClearCurrencyKey = "loancurrency";
            checkAmtOriKey = "accloanamount";
            checkAmtKey = "curraccloanamount";
            loanBalanceOriAmtkey = "loanamount";
            loanBalanceAmtkey = "currloanamount";
        }
    }
}
