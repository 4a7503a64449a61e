/*
 * Names the header, receiving-account, cost-bearing and payment-entry properties of several bill
 * types, as static string constants with no methods. ErExpenseBaseBill and ErTripBaseBill both
 * extend this class, so its keys can be reached through either subclass name. Keys are grouped by
 * prefix: HEAD_ for header fields, ACCOUNT_ for the entry named by ACCOUNT_ENTRY, PAY_ for the
 * entry named by PAY_ENTRY, and DETAIL_ for row-level fields.
 */
package kd.fi.er.common.constant.formproperties.mainbill;

/**
 * 差旅、申请、费用共有属性
 */
public class ErCoreBaseBill {

    public static final String HEAD_ID = "id";

    public static final String HEAD_BILLNO = "billno";

    public static final String HEAD_BILLSTATUS = "billstatus";

    public static final String HEAD_CREATOR = "creator";

    public static final String HEAD_MODIFIER = "modifier";

    public static final String HEAD_AUDITOR = "auditor";

    public static final String HEAD_AUDITDATE = "auditdate";

    public static final String HEAD_MODIFYTIME = "modifytime";

    /**
     * These audit-trail keys use the same strings as ID_CREATOR, ID_MODIFIER, ID_CREATE_TIME and
     * ID_MODIFY_TIME in QuotaCopyConstant, but the two classes do not share the constants.
     */
    public static final String HEAD_CREATETIME = "createtime";

    /*************************公用*******************************/

    public static final String HEAD_ORG = "org";

    public static final String HEAD_FORMID = "formid";

    public static final String HEAD_APPLIER = "applier";

    public static final String HEAD_TEL = "tel";

    public static final String HEAD_COSTDEPT = "costdept";

    public static final String HEAD_APPROVEAMOUNT = "approveamount";

    public static final String HEAD_BALANCEAMOUNT = "balanceamount";

    public static final String HEAD_BIZDATE = "bizdate";

    public static final String HEAD_CURRENCY = "currency";

    public static final String HEAD_COSTCOMPANY = "costcompany";

    /**
     * costcompany and company are separate header properties, and both also appear in
     * QuotaCopyConstant.SELECT_FIELDS.
     */
    public static final String HEAD_COMPANY = "company";

    public static final String HEAD_PAYCOMPANY = "paycompany";

    public static final String HEAD_DESCRIPTION = "description";

    public static final String HEAD_APPLIERPOSITIONSTR = "applierpositionstr";

    public static final String HEAD_HASVOUCHER = "hasvoucher";

    public static final String HEAD_EXPENSESASSUMESHOWTYPES = "expensesassumeshowtypes";

    public static final String HEAD_ISQUERYBUDGET = "isquerybudget";

    public static final String HEAD_ISCURRENCY = "iscurrency";

    public static final String HEAD_IMAGENO = "imageno";

    public static final String HEAD_NEXTAUDITOR = "nextauditor";

    public static final String HEAD_DEPT = "org";

    public static final String HEAD_ISPAYBYHEAD = "ispaybyhead";

    public static final String HEAD_AUTOMAPINVOICE = "automapinvoice";

    public static final String HEAD_NEEDSUPPLEINVOICE = "needsuppleinvoice";

    /**
     * 项目
     */
    public static final String DETAIL_PROJECT = "std_project";

    public static final String DETAIL_PRICE = "price";

    //收款信息分录
    public static final String ACCOUNT_ENTRY = "accountentry";
    /**
     * Each ACCOUNT_ key from here down to ACCOUNT_PAYERTYPE names a field inside the accountentry
     * entry.
     */
    public static final String ACCOUNT_PAYMODE = "paymode";
    public static final String ACCOUNT_PAYER = "payer";
    public static final String ACCOUNT_PAYERBANK = "payerbank";
    public static final String ACCOUNT_PAYERACCOUNT = "payeraccount";
    public static final String ACCOUNT_ACCEXCHANGERATE = "accexchangerate";
    /**
     * Several amount keys come in pairs, an ori-prefixed string and a plain one, for example
     * orireceiveamount with receiveamount and oriaccbalamount with accbalamount. A rename of one
     * side of a pair should be matched on the other.
     */
    public static final String ACCOUNT_ORIRECEIVEAMOUNT = "orireceiveamount";
    public static final String ACCOUNT_RECEIVEAMOUNT = "receiveamount";
    /**
     * payeraccount01 and payeraccount02 are keys distinct from payeraccount above, and all three
     * exist side by side.
     */
    public static final String ACCOUNT_PAYERACCOUNT01 = "payeraccount01";
    public static final String ACCOUNT_PAYERACCOUNT02 = "payeraccount02";
    public static final String ACCOUNT_ACCOUNTCURRENCY = "accountcurrency";
    public static final String ACCOUNT_ACCQUOTETYPE = "accquotetype";
    public static final String ACCOUNT_BANKLOGO = "banklogo";
    public static final String ACCOUNT_ENTRYREPAYDATE = "entryrepaydate";
    public static final String ACCOUNT_ORIACCBALAMOUNT = "oriaccbalamount";
    public static final String ACCOUNT_ACCBALAMOUNT = "accbalamount";
    public static final String ACCOUNT_ORIACCPAYEDAMOUNT = "oriaccpayedamount";
    public static final String ACCOUNT_ACCPAYEDAMOUNT = "accpayedamount";
    public static final String ACCOUNT_ORIACCNOTPAYAMOUNT = "oriaccnotpayamount";
    public static final String ACCOUNT_ACCNOTPAYAMOUNT = "accnotpayamount";
    public static final String ACCOUNT_BUILDEDAMOUNT = "buildedamount";
    public static final String ACCOUNT_BILLSTATUSFIELD = "billstatusfield";
    public static final String ACCOUNT_PAYERNAME = "payername";
    public static final String ACCOUNT_PAYERTYPE = "payertype";

    public static final String ENTRY_DEDUCTIBLETAX = "deductibletax";

    //分录费用承担公司、部门
    public static final String DETAIL_ENTRYCOSTCOMPANY = "entrycostcompany";
    /**
     * ErExpenseBaseBill redeclares these two with identical strings, and those fields hide these.
     * Code reaching them through either class still gets entrycostcompany and entrycostdept.
     * ErTripBaseBill holds the same strings under TRIP_ names.
     */
    public static final String DETAIL_ENTRYCOSTDEPT = "entrycostdept";

    //付款分录
    public static final String PAY_ENTRY = "caspayentry";

    /**
     * The strings from PAY_ENTRYBILLNO to PAY_ENTRYPAYACCTID all start with target, while the dp,
     * agreedrate, lossamt and fee keys after them do not.
     */
    public static final String PAY_ENTRYBILLNO = "targetbillno";
    public static final String PAY_ENTRYBIZDATE = "targetbizdate";
    public static final String PAY_ENTRYPAYDATE = "targetpaydate";
    public static final String PAY_ENTRYPAYORG = "targetpayorg";
    public static final String PAY_ENTRYOPENORG = "targetopenorg";
    public static final String PAY_ENTRYPAYACCT = "targetpayacct";
    public static final String PAY_ENTRYPAYBANK = "targetpaybank";
    public static final String PAY_ENTRYCURRENCY = "targetcurrency";
    public static final String PAY_ENTRYEXCHANGE = "targetexchange";
    public static final String PAY_ENTRYPAYAMT = "targetpayamt";
    /**
     * The string is targetlocalamount, not the shorter amt form used by PAY_ENTRYPAYAMT, so it
     * cannot be derived from the constant name.
     */
    public static final String PAY_ENTRYLOCALAMT = "targetlocalamount";
    public static final String PAY_ENTRYENTRUSTORG = "targetentrustorg";
    public static final String PAY_ENTRYBILLID = "targetbillid";
    public static final String PAY_ENTRYSETTLETYPE = "targetsettletype";
    /**
     * targetpayacctid is a key separate from targetpayacct above.
     */
    public static final String PAY_ENTRYPAYACCTID = "targetpayacctid";
    /**
     * The dp-prefixed keys repeat the currency, exchange rate, amount and local amount fields of
     * the target group under their own strings.
     */
    public static final String PAY_DPCURRENCY = "dpcurrency";
    public static final String PAY_DPEXCHANGERATE = "dpexchangerate";
    public static final String PAY_DPAMT = "dpamt";
    public static final String PAY_DPLOCALAMT = "dplocalamt";
    public static final String PAY_AGREEDRATE = "agreedrate";
    public static final String PAY_LOSSAMT = "lossamt";
    public static final String PAY_FEE = "fee";
    public static final String PAY_FEECURRENCY = "feecurrency";

    /**
     * 还款金额
     */
    public static final String REFUNAMT = "e_refundamt";

    /**
     * 付款日期
     */
    public static final String HEAD_PAYDATE = "head_paydate";

    /**
     * 影像复核字段
     */
    public static final String HEAD_NEEDIMAGESCAN = "needimagescan";
    /**
     * HEAD_NOINVOICE and HEAD_IS_ALL_EINVOICE store no head_ prefix, unlike HEAD_PAYDATE, whose
     * string is head_paydate, so the HEAD_ name prefix does not predict the stored string.
     */
    public static final String HEAD_NOINVOICE = "noinvoice";
    public static final String HEAD_IS_ALL_EINVOICE = "is_all_einvoice";

    /**
     * 报销类型
     */
    public static final String HEAD_REIMBURSETYPE = "reimbursetype";

}
