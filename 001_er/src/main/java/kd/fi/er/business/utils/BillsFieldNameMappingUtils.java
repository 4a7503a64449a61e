package kd.fi.er.business.utils;

import kd.bos.form.IFormView;

/**
 * 单据字段名映射: the expense-entry and loan-clearing field keys of the bill shown in a view. The
 * daily reimbursement bill (and every other bill with an expense entry) clears loans in
 * "writeoffmoney", the trip reimbursement bill in "clearloanentry".
 * <p>
 * {@link #loanClearEntryCheck(IFormView)} gives the keys for the view's bill, in an object of its own
 * for each call.
 */
public class BillsFieldNameMappingUtils {

    /** 费用明细分录 */
    public String entryKey;
    /** 费用明细币别 */
    public String entryCurrencyKey;
    /** 费用明细汇率 */
    public String entryExchangerateKey;
    /** 费用明细核定金额(原币) */
    public String approveAmtOriKey;
    /** 冲借款分录 */
    public String loanClearKey;
    /** 冲借款分录币别 */
    public String loanClearCurrencyKey;
    /** 冲借款金额(原币) */
    public String checkAmtOriKey;
    /** 冲借款金额(本位币) */
    public String checkAmtKey;
    /** 借款余额(原币) */
    public String loanBalanceOriAmtkey;
    /** 借款余额(本位币) */
    public String loanBalanceAmtkey;

    private BillsFieldNameMappingUtils() {
    }

    public static boolean isDailyReimburse(IFormView view) {
        return ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId());
    }

    public static boolean isTripReimburse(IFormView view) {
        return ErEntityTypeUtils.isTripReimburseBill(view.getEntityId());
    }

    /**
     * Gives the field keys for the bill of the view.
     */
    public static BillsFieldNameMappingUtils loanClearEntryCheck(IFormView view) {
        BillsFieldNameMappingUtils fieldNames = new BillsFieldNameMappingUtils();
        if (isTripReimburse(view)) {
            fieldNames.entryKey = "tripentry";
            fieldNames.entryCurrencyKey = "tripcurrency";
            fieldNames.entryExchangerateKey = "tripexchangerate";
            fieldNames.approveAmtOriKey = "triporiamount";
            fieldNames.loanClearKey = "clearloanentry";
            fieldNames.loanClearCurrencyKey = "loancurrency";
            fieldNames.checkAmtOriKey = "loanclearoriamount";
            fieldNames.checkAmtKey = "loanclearamount";
            fieldNames.loanBalanceOriAmtkey = "loanoribalanceamount";
            fieldNames.loanBalanceAmtkey = "loanaccbalanceamount";
        } else {
            fieldNames.entryKey = "expenseentryentity";
            fieldNames.entryCurrencyKey = "entrycurrency";
            fieldNames.entryExchangerateKey = "exchangerate";
            fieldNames.approveAmtOriKey = "expeapproveamount";
            fieldNames.loanClearKey = "writeoffmoney";
            fieldNames.loanClearCurrencyKey = "loancurrency";
            fieldNames.checkAmtOriKey = "accloanamount";
            fieldNames.checkAmtKey = "curraccloanamount";
            fieldNames.loanBalanceOriAmtkey = "loanamount";
            fieldNames.loanBalanceAmtkey = "currloanamount";
        }
        return fieldNames;
    }
}
