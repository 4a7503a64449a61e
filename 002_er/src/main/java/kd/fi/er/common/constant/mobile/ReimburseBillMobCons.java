/*
 * Holds the string keys for the mobile daily reimbursement page, its expense and payer detail
 * pages, and their labels, buttons, images and flex containers. Other code finds entities and
 * controls by these keys, so changing a value breaks every lookup that uses it.
 */
package kd.fi.er.common.constant.mobile;

public class ReimburseBillMobCons {

    public static final String EXPENSEENTRYENTITY = "expenseentryentity";
    public static final String ACCOUNTENTRY = "accountentry";
    /**
     * Form key of the mobile daily reimbursement page. The two keys below name its expense detail
     * page and its payer detail page.
     */
    public static final String PAGE_ID = "er_dailyreimbursebill_mob";
    public static final String EXPENSE_DETAIL_ID = "er_reimburse_expense_mb";
    public static final String PAYER_DETAIL_MOB = "er_reimburse_payer_mb";

    public static final String LABEL_APPILER = "label_appiler";
    public static final String LABEL_ACCOUNT = "label_account";

    // 费用分录页面的删除、完成、添加控件
    public static final String LABEL_EXPENSE_DELETE = "label_expense_delete";
    public static final String LABEL_EXPENSE_DONE = "label_expense_done";
    public static final String IMAGE_EXPENSE_DELETE = "image_expense_delete";
    public static final String BTN_EXPENSE_ADD = "btn_expense_add";

    // 账户分录页面的删除、完成、添加控件
    public static final String LABEL_ACCOUNT_DELETE = "lab_delete";
    /**
     * The account-entry control keys do not follow the label_/image_ pattern of the expense ones,
     * so neither set can be derived from the other.
     */
    public static final String LABEL_ACCOUNT_DONE = "lab_done";
    public static final String IMAGE_ACCOUNT_DELETE = "imageaccount_delete";
    public static final String BTN_ACCOUNT_ADD = "btn_addsection";
    public static final String MUL_ACCOUNT_BTN = "mulaccountbtn";

    public static final String BTN_SAVE = "btn_save";
    public static final String BTN_SUBMIT = "btn_submit";
    public static final String BTN_NEXT = "btn_next_add_expense";

    // 费用分录和账户分录的flex
    public static final String EXPENSEFLEX = "expenseflex";
    public static final String ACCOUNTFLEX = "flex_count";

    public static final String LABEL_EXPENSE_AMOUNT = "label_expense_amount";
    public static final String LABEL_LOAN_AMOUNT = "label_loan_amount";
}
