/*
 * Extends the ErCoreBaseBill key set with the expense detail entry keys and the receiving account
 * name, as static string constants.
 */
package kd.fi.er.common.constant.formproperties.mainbill;

/**
 * 费用申请单和费用报销共有属性、方法
 *
 */
public class ErExpenseBaseBill extends ErCoreBaseBill{

    /**
     * 收款账户名称
     */
    public static final String ACCOUNT_PAYERACCOUNTNAME = "payeraccountname";

    /**
     * The DETAIL_ keys below name fields inside the entry keyed by DETAIL_ENTRY,
     * expenseentryentity.
     */
    public static final String DETAIL_EXPENSEITEM = "expenseitem";

    public static final String DETAIL_HAPPENDATE = "happendate";

    public static final String DETAIL_ENTRYCURRENCY = "entrycurrency";

    public static final String DETAIL_QUOTETYPE = "expquotetype";

    public static final String DETAIL_EXCHANGERATE = "exchangerate";

    public static final String DETAIL_EXPENSEAMOUNT = "expenseamount";

    public static final String DETAIL_CURREXPENSEAMOUNT = "currexpenseamount";

    //核定金额
    public static final String DETAIL_EXPEAPPROVEAMOUNT = "expeapproveamount";

    public static final String DETAIL_APPROVETAX = "approvetax";

    //税额
    public static final String DETAIL_TAXAMOUNT = "taxamount";

    //核定本位币金额
    public static final String DETAIL_EXPEAPPROVECURRAMOUNT = "expeapprovecurramount";

    /**
     * 分录费用承担公司、部门
     */
    public static final String DETAIL_ENTRYCOSTCOMPANY = "entrycostcompany";
    /**
     * These two redeclare inherited ErCoreBaseBill constants with the same strings. The fields
     * here hide the parent's, and code using either class name gets entrycostcompany and
     * entrycostdept.
     */
    public static final String DETAIL_ENTRYCOSTDEPT = "entrycostdept";

    //预算金额
    public static final String DETAIL_BUDGETAMOUNT = "budgetamount";

    //费用明细分录
    public static final String DETAIL_ENTRY = "expenseentryentity";

    public static final String DETAIL_ITEMFROM = "itemfrom";
    public static final String DETAIL_ITEMINOUTAMOUNT = "iteminoutamount";


    /** 差补项 隐藏字段 **/
    public final static String DETAIL_INVOICE_FROM_PARENT = "invoicefromparent";
}
