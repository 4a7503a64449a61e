/*
 * Lists the field keys of the corporate reimbursement bill as public static final String
 * constants. The class extends DailyReimburseBill, so the daily bill's keys and those it inherits
 * are also reachable through this name. The added keys cover 公务卡 header flags, expense-line
 * settlement, payees, contract payments and contract offsets. Several values repeat keys declared
 * elsewhere. WRITEOFFENTRY and WRITE_APPLYENTRY are both "writeoffapply", WRITEOFFMONEY and
 * WRITE_LOANENTRY are both "writeoffmoney", and PAY_AMOUNT and HEAD_PAYAMOUNT are both
 * "payamount". SOURCEENTRYID and SOURCEBILLID equal WRITE_SOURCEENTRYID and WRITE_SOURCEBILLID,
 * and INVOICEENTRY equals InvoiceEntry.INVOICEENTRY. Each such pair names one key.
 */
package kd.fi.er.common.constant.formproperties.mainbill.expense;

/**
 * 对公报销单
 */
public class PublicReimburseBill extends DailyReimburseBill {

	/** 报销单表头 */

	/** 承担部门支付公务卡 */
	public final static String HEAD_PAYERTYPE_MOB = "payertype_mob";
	/** 是否报销工行卡来源单据 */
	public final static String HEAD_ISCREPAYABLEBILL = "iscrepayablebill";
	/** 公务卡生成状态 */
	public final static String HEAD_BUILDCARDSTATUS = "buildcardstatus";
	/** 是否生成了公务卡 */
	public final static String HEAD_ISBUILDCARD = "isbuildcard";

	/** 报销单费用明细行 */
	/** 工行卡月结信用卡记录ID */
	public final static String DETAIL_ISCREPAYABLEENTRY = "iscrepayableentry";
	/** 表示是否已月结或已报销或已红冲 */
	public final static String DETAIL_SETTLESTATUS = "settlestatus";

	/** 收款方 */
	/** 供应商 */
	public final static String ACCOUNT_SUPPLIER = "supplier";
	/** 客户 */
	public final static String ACCOUNT_CUSTOMER = "customer";
	/** 个人 */
	public final static String ACCOUNT_CASORG = "casorg";
	/** 收款人 */
	public final static String PAYER_NAME = "payername";

	/**
	 * The three CUSTOMPARAM_ values are camelCase, unlike the lower-case field keys around them.
	 * So they never equal field keys such as "billpayertype" or "billpayerid", and any comparison
	 * must keep their exact case.
	 */
	public static final String CUSTOMPARAM_PAYERTYPE = "payerType";
	/**
	 * Value "payerId", distinct from BILLPAYER ("billpayerid") and PAYER_NAME ("payername")
	 * despite the similar names.
	 */
	public static final String CUSTOMPARAM_PAYERID = "payerId";
	/**
	 * Value "accountInfo". In this class only these three values contain upper-case letters, so a
	 * lower-casing comparison would never match them.
	 */
	public static final String CUSTOMPARAM_ACCOUNTINFO = "accountInfo";

	/** 来源单据ID */
	public final static String RECSRCBILLID = "recsrcbillid";
	/** 来源单据分录ID */
	public final static String RECSRCENTRYID = "recsrcentryid";
	/** 来源单据编号 */
	public final static String RECSRCBILLNO = "recsrcbillno";

	/** 费控支付对象类型 */
	public final static String BILLPAYERTYPE = "billpayertype";
	/** 费控支付对象id */
	public final static String BILLPAYER = "billpayerid";
	/** 费用明细 */
	public final static String EXPENSEENTRY = "expenseentryentity";
	/** 费用金额 */
	public final static String EXPENSEAMOUNT = "expenseamount";
	/** 合同编号 */
	public static final String ENTRYCONTRACTNO = "entrycontractno";
	/** 合同付款单类型 */
	public static final String WBPAYTYPE = "wbpaytype";
	/** 项目编号 */
	public static final String ENTRYPROJECTNO = "entryprojectno";
	/** 子项目编号 */
	public static final String ENTRYSUBPROJECTNO = "entrysubprojectno";
	/** 支付币别 */
	public static final String WBCURRENCY = "wbcurrency";
	/** 付款汇率 */
	public static final String ACCEXCHANGERATE = "accexchangerate";
	/** 合同汇率 */
	public static final String WBEXCHANGRATE = "wbexchangrate";
	/** 付款金额(单据币) */
	public static final String WBAMOUNT = "wbamount";
	/** 付款金额 */
	public static final String WBCURAMOUNT = "wbcuramount";
	/** 付款单id */
	public static final String WBSRCBILLID = "wbsrcbillid";
	/** 合同付款单分录ID */
	public static final String WBSRCENTRYID = "wbsrcentryid";
	/** 付款单类型 */
	public static final String WBSRCBILLTYPE = "wbsrcbilltype";
	/** 合同标的 */
	public static final String CONTRACTITEM = "contractitem";
	/** 付款单编号 */
	public static final String WBSRCBILLNO = "wbsrcbillno";
	/** 合同付款单报价方式 */
	public static final String WBQUOTETYPE = "wbquotetype";

	/** 冲销行 */
	/** 冲销entryentity */
	public static final String WRITEOFFENTRY = "writeoffapply";
	/** 子entry */
	public static final String ACCOUNTENTRY = "accountentry";
	/** 企业开户行 */
	public final static String PAYERBANK = "payerbank";
	/**本次冲销金额**/
	public final static String WRITEOFFMONEY = "writeoffmoney";

	/** 发票 */
	/** 业务源单类型 */
	public static final String SRCBILLTYPE = "srcbilltype";
	/** 业务源单分录id */
	public static final String SOURCEENTRYID = "sourceentryid";
	/** 业务源单id */
	public static final String SOURCEBILLID = "sourcebillid";
	/** 通用审批或加签加的申请人分录 */
	public static final String SRCOFSRCENTRYID = "srcofsrcentryid";
	/** 发票 */
	public static final String INVOICEENTRY = "invoiceentry";
	/** 是否立即支付 **/
	public static final String ISPAYNOW = "ispaynow";
	/** 关联采购单是否暂估 **/
	public static final String ISONACCOUNT = "isonaccount";
	/** 单位显示数据包 */
	public static final String UNITSHOWTYPES = "unitshowtypes";

	/* 合同冲抵分录 */
	public static final String CONTRACTCODE = "contractcode";
    /**
     * Key of the contract offset entry marked by the 合同冲抵分录 note above CONTRACTCODE. Most
     * CONTRACT_ values after it begin with "contract", but CONTRACT_CURR_CAN_LOANAMOUNT holds
     * "concurrcanloanamount". A key therefore cannot be rebuilt from its constant name and has to
     * be taken from the constant.
     */
    public static final String CONTRACT_ENTRY = "contractentry";

	/** 合同费用申请原币 */
	public static final String CONTRACT_EXP_CURRENCY = "contractexpcurrency";

	/** 合同费用申请汇率 */
	public static final String CONTRACT_EXP_CHANGE_RATE = "contractexpchangerate";

	/** 合同费用申请报价方式 */
	public static final String CONTRACT_EXP_QUOTE_TYPE = "contractexpquotetype";

	/** 可用额度(单据币)(合同单据币) */
	public static final String CONTRACT_CAN_AMOUNT = "contractcanamount";

	/** 可用额度(原币) */
	public static final String CONTRACT_CURR_CAN_AMOUNT = "contractcurrcanamount";

	/** 冲销金额(单据币) */
	public static final String CONTRACT_WRITE_OFF = "contractwriteoff";

	/** 冲销金额(费用分录币别) */
	public static final String CONTRACT_CURR_WRITE_OFF = "contractcurrwriteoff";

	/** 发票信息合计金额 */
	public static final String ENTRY_INVOICE_AMOUNT = "entryinvoiceamount";

	/** 支付金额 */
	public static final String PAY_AMOUNT = "payamount";

	/** 可用额度(借款单币) */
	public static final String CONTRACT_CAN_LOANAMOUNT = "contractcanloanamount";
	/**可用额度(原币)**/
	public static final String CONTRACT_CURR_CAN_LOANAMOUNT = "concurrcanloanamount";
	/**
	 * 公务卡是否红字冲销自动生成的单据
	 */
	public static final String ISREDOFFSET = "isredoffset";
	/**
	 * 费用明细行是否单个报销冲销被冲销
	 */
	public static final String EXPISREDOFFSET = "expisredoffset";
}
