/*
 * Lists the field keys of the daily reimbursement bill as public static final String constants,
 * grouped mostly by prefix: HEAD_ for the header, DETAIL_ for expense lines, WRITE_ for write-off
 * rows and ORDER_ for the 记账明细 group. The class extends ErExpenseBaseBill, so static fields
 * declared there are also reachable through this class name. PublicReimburseBill extends this
 * class in turn, so every key here is usable as PublicReimburseBill.X as well. Some values recur
 * there under other names, for example "writeoffmoney" and "writeoffapply". All values are
 * compile-time constants inlined into callers.
 */
package kd.fi.er.common.constant.formproperties.mainbill.expense;

import kd.fi.er.common.constant.formproperties.mainbill.ErExpenseBaseBill;

/**
 * 日常报销单（含快速报销单）
 */
public class DailyReimburseBill extends ErExpenseBaseBill {
	/** 报销单表头 **/
	/** 报销金额 */
	public static final String HEAD_REIMBURSEAMOUNT = "reimburseamount";
	/** 报销币别 */
	public static final String HEAD_REIMBURSECURRENCY = "reimbursecurrency";
	/** 应付金额，高级维护计算时使用 */
	public static final String HEAD_PAYAMOUNT = "payamount";
	/** 支付币别，高级维护计算时使用 */
	public static final String HEAD_PAYCURRENCY = "paycurrency";
	/** 出纳 */
	public static final String HEAD_CASHIER = "cashier";
	/** 审核意见 */
	public static final String HEAD_AUDITOPINION = "auditopinion";
	/** 是否多个收款人 */
	public static final String HEAD_MOREPAYER = "morepayer";
	/** 冲销方式 */
	public static final String HEAD_WRITEOFFTYPE = "writeofftype";
	/** 来源单据类型 */
	public static final String HEAD_SOURCEBILLTYPE = "sourcebilltype";
	/** 累计核销金额 */
	public static final String HEAD_TOTALACCLOANAMOUNT = "totalaccloanamount";
	/** 累计未支付金额 */
	public static final String HEAD_NOTPAYAMOUNT = "notpayamount";
	/** 累计已现金支付额 */
	public static final String HEAD_PAYEDAMOUNT = "payedamount";
	/** 冲销发票号 */
	public static final String HEAD_OFFSETINVOICENO = "offsetinvoiceno";
	/** 冲销发票总金额 */
	public static final String HEAD_TOTALOFFSETAMOUNT = "totaloffsetamount";
	/** 报销控制公司(报销控制到该组织,事后申请单控制基于该字段) */
	public static final String HEAD_REIMBURSECONTROLCOMANY = "reimbursecontrolcomany";
	/** 是否有报销单或电子发票 **/
	public static final String HEAD_HASINVOICE = "hasinvoice";
	
	/** 特殊事项（超标准、超期、违规等）**/
	public static final String HEAD_SPECIALBILL = "specialbill";
	/**是否超标**/
	public static final String HEAD_ABOVEQUOTA = "abovequota";
	
	/**月度结算金额 */
	public static final String HEAD_MONTHSETTLEAMOUNT = "monthsettleamount";
	
	/**  报销单分录 **/
	/** 原币报销金额*/
	public static final String DETAIL_ORIENTRYAMOUNT = "orientryamount";
	/** 税率（%） */
	public static final String DETAIL_TAXRATE = "taxrate";
	/** 本位币税额 */
	public static final String DETAIL_TAXAMOUNT = "taxamount";
	/** 备注 */
	public static final String DETAIL_REMARK = "remark";
	/** 是否专用发票 */
	public static final String DETAIL_IS_SPECIAL_INVOICE = "is_special_invoice";
	/** 发票外链 */
	public static final String DETAIL_INVOICELINK = "invoicelink";
	/**税目类别代码简称**/
	public static final String DETAIL_TAXCLASSCODESIMPLENAME = "taxclasscodesimplename";
	/**税目编号编码**/
	public static final String DETAIL_TAXCLASSCODE = "taxclasscode";
	/**费用明细行是否已冲销关联明细**/
	public static final String DETAIL_OFFSET = "offset";
	/**移动端删除是否处理完成**/
	public static final String DETAIL_MOBILEDELDONEFLAG = "mobiledeldoneflag";
	/** 发票信息 */ 
	/* 发票号码*/
	public final static String DETAIL_INVOICENO_ENTRY = "invoiceno_entry";
	/** 发票金额*/
	public final static String DETAIL_AMOUNT_BALANCEAMOUNT = "amount_balanceamount";
	
	/** 费用承担人 */
	public static final String DETAIL_REIMBURSER = "reimburser";
	
	
	/** 费用：“含增值税专用发票”标准报销单中使用  */
	/** 金额（含税）*/
	public static final String DETAIL_PRICE = "price";

	/**申请企业非项目人员可使用，单张票据的费用金额*/
	public static final String DETAIL_TRIPBOOKAMOUNT="tripbookamount";

	/**单张票据的费用原币*/
	public static final String DETAIL_TRIPBOOKCURAMOUNT="tripbookcuramount";

	/**是否退票*/
	public static final String DETAIL_ISEXISTMONTHLY="isexistmonthly";


	/** 冲销行 */
	/**冲销行-借款明细**/
	public static final String WRITE_LOANENTRY = "writeoffmoney";
	/** 冲销行- 借款单号**/
	public static final String WRITE_LOANBILLNO = "loanbillno";
	/** 冲销行- 借款用途**/
	public static final String WRITE_LOANDESCRIPTION = "loandescription";
	/** 冲销行- 借款日期**/
	public static final String WRITE_APPLYDATE = "applydate";
	/** 冲销行- 核销汇率**/
	public static final String WRITE_LOANEXCHANGERATE = "loanexchangerate";
	/** 冲销行- 本次核销原币**/
	public static final String WRITE_CURRACCLOANAMOUNT = "curraccloanamount";
	/** 冲销行-本次核销本位币**/
	public static final String WRITE_ACCLOANAMOUNT = "accloanamount";
	/** 冲销行- 借款单金额**/
	public static final String WRITE_LOANAMOUNT = "loanamount";
	/** 冲销行-借款单原币**/
	public static final String WRITE_CURRLOANAMOUNT = "currloanamount";
	/** 冲销行- 币别**/
	public static final String WRITE_LOANCURRENCY = "loancurrency";
	/**冲销行-借款单号（V1）（历史数据，已废弃）**/
	public static final String WRITE_LOANBILLNOV1 = "loanbillnov1";
	/** 冲销行- 借款日期（V1）（历史数据，已废弃）**/
	public static final String WRITE_LOANAPPLYDATEV1 = "loanapplydatev1";
	/**冲销行- 借款用途（V1）（历史数据，已废弃）**/
	public static final String WRITE_LOANDESCRIPTIONV1 = "loandescriptionv1";
	/** 冲销行-借款人**/
	public static final String WRITE_LOANPERSON = "loanperson";
	/** 冲销行-核销的借款单的分录ID**/
	public static final String WRITE_SOURCEENTRYID = "sourceentryid";
	/**冲销行-核销的借款单的序时簿ID**/
	public static final String WRITE_SOURCEBILLID = "sourcebillid";
	/**加签审批自定义控件分录标识**/
	public static final String WRITE_APPLYENTRY = "writeoffapply";
	/**
	 * 日常报销单是否红字冲销自动生成的单据
	 */
	public static final String DAILYREIMISREDOFFSET = "dailyreimisredoffset";

	/** 记账明细 **/
	public static final String ORDER_ENTRY = "orderentry";
	/**
	 * ORDER_TOTALAMOUNT and the three keys after it belong to the 记账明细 group opened by ORDER_ENTRY
	 * ("orderentry"). They are the only keys in the class with no comment above them, so their
	 * meaning can only be read from where callers use them.
	 */
	public static final String ORDER_TOTALAMOUNT = "ordertotalamount";
	/**
	 * The value is "ordernumber", longer than the NUM in the constant name. A text search for the
	 * constant name will not find raw uses of the full value.
	 */
	public static final String ORDER_ORDERNUM = "ordernumber";
	/**
	 * Like every key here, this is a compile-time constant, so Java allows it as a case label when
	 * code switches on a field key string.
	 */
	public static final String ORDER_ORDERFORMID = "orderformid";
	/**
	 * Last key of the group and of the class; the value "oabillnum" is kept exactly as the
	 * constant name spells it, in lower case.
	 */
	public static final String ORDER_OABILLNUM = "oabillnum";
}
