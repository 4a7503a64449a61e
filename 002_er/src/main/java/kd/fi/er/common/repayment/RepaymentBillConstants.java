/*
 * Field keys of the er_repaymentbill repayment bill, kept as string constants so code that reads
 * or writes these bills uses one spelling per field. Header fields come first. The ENTRY_
 * constants sit under the repaymententry detail entry, and the last group holds the keys that link
 * a generated receipt bill back to the repayment.
 */
package kd.fi.er.common.repayment;

/**
 * 还款单单据常量类
 */
public class RepaymentBillConstants {

	/**
	 * Key of the repayment bill form; the other constants are keys inside it.
	 */
	public static final String PAGE_ID = "er_repaymentbill";// 单据页面标识

	public static final String CURRENCY = "currency";// 币种
	public static final String AMOUNT = "amount";// 金额
	public static final String TOTALNOTACTRECAMT = "totalnotactrecamt";// 未核销金额
	public static final String APPROVEAMOUNT = "approveamount";// 审批金额
	/**
	 * Flag key; RECEIPTBILLNO carries the number of the receipt bill once this flag marks it as
	 * generated.
	 */
	public static final String ISGENERATE_RECEIPT = "isgenerate_receipt";// 回款单是否已生成
	public static final String RECEIPTBILLNO = "receiptbillno";// 回款单编号
	public static final String BILLSTATUS = "billstatus";// 单据状态
	public static final String ENTRY_ID_REPAYMENTENTRY = "repaymententry";// 还款详情
	public static final String ENTRY_RELATIONLOANBILL = "relationloanbill";// 关联借款单
	public static final String ENTRY_ORIREPAYAMOUNT = "orirepayamount";// 借款单原币还款金额
	/**
	 * Exchange-rate field keys that carry no description; use the string values exactly as they
	 * stand.
	 */
	public static final String ENTRY_SOURCEEXCHANGERATE = "sourceexchangerate";
	public static final String ENTRY_REPAYEXCHANGERATE = "repayexchangerate";
	public static final String ENTRY_REPAYAMOUNT = "repayamount";// 本位币金额
	public static final String ENTRY_REVERREPAYAMOUNT_ORI = "reverseorirepayamount";// 正冲还款单原币金额
	public static final String ENTRY_REVERREPAYAMOUNT = "reverserepayamount";// 正冲还款单本位币金额
	public static final String ENTRY_REVERSECURRENCY = "reversecurrency";// 正冲还款单币种
	public static final String ENTRY_TOTALLOANAMOUNT = "totalloanamount";// 总金额
	public static final String ENTRY_ORIREPAYAPPROVEAMOUNT = "orirepayapproveamount";// 借款原币金额
	public static final String ENTRY_REPAYAPPROVEAMOUNT = "repayapproveamount";// 借款本位币金额
	public static final String ENTRY_ACCOUNTCURRENCY = "accountcurrency"; // 记账币种
	public static final String ENTRY_DETAILQUOTETYPE = "detailquotetype"; // 明细报价类型

    /*生成回款单之后，关联回款单单据的分录*/
	public static final String ENTRY_RECEIVE = "recentry";
	/**
	 * The id and the number of the generated receipt bill are stored as two separate fields.
	 */
	public static final String ENTRY_RECEIVE_ID = "recbillid";
	public static final String ENTRY_RECEIVE_NUM = "recbillno";
}
