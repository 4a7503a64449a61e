/*
 * Names the string keys for the expense detail entry of expense bills and for the entries built
 * around it, so code that reads and writes those fields uses one constant instead of repeating the
 * literal. Next to the expense entry keys it gathers the share-detail entry, a few month-rule and
 * trip-item keys, four source-bill link keys and the withholding entry. Most share-detail keys add
 * an sd prefix to an expense entry key. Only static string constants live here, so all behaviour
 * comes from the code that uses them.
 */
package kd.fi.er.common.constant;

import kd.bos.script.annotations.KSObject;

@KSObject
public class ExpenseEntryConstant {
	public static final String EXPE_ENTRY_ENTITY = "expenseentryentity";
	public static final String EXPE_ITEM = "expenseitem";
	public static final String EXPE_HAPPEN_DATE = "happendate";
	public static final String EXPE_ENTRY_CURRENCY = "entrycurrency";//币别
	public static final String EXPE_ENTRY_QUOTETYPE = "expquotetype";//汇率类型
	public static final String EXPE_EXCHANGE_RATE= "exchangerate";//汇率

	/**
	 * Amount keys here and below come in original-currency and local-currency pairs, such as
	 * exporiusedamount with expusedamount and expeorirepayamount with experepayamount, so a change
	 * to one side of a pair has a partner key to consider.
	 */
	public static final String EXPE_AMOUNT = "expenseamount";//申请金额
	public static final String EXPE_ORI_AMOUNT = "orientryamount";//原币金额(申请)
	public static final String EXPE_CURR_AMOUNT = "currexpenseamount";//本位币金额(申请)

	public static final String EXPE_APPROVE_AMOUNT = "expeapproveamount";// 本次审批金额(审核)
	public static final String EXPE_APPROVE_CURR_AMOUNT = "expeapprovecurramount";// 本次审批本位币金额(审核)
	public static final String EXPE_APPROVE_TAX = "approvetax";//本次审批金额(未税金额)
	public static final String EXPE_TAX_RATE = "taxrate";//本次审批金额(税率)
	public static final String EXPE_TAX_AMOUNT = "taxamount";//本次审批金额(税金)

	public static final String ORGI_EXPE_BALANCE_AMOUNT = "orgiexpebalanceamount";//原币余额
	public static final String EXPE_BALANCE_AMOUNT = "expebalanceamount";//本位币余额=原币余额*本次审批汇率

	public static final String EXPE_ORI_USED_AMOUNT = "exporiusedamount";//原币报销分摊
	public static final String EXPE_USED_AMOUNT = "expusedamount";//本位币报销分摊

	public static final String EXPE_ORI_REPAY_AMOUNT = "expeorirepayamount";//原币(冲销)还款分摊
	public static final String EXPE_REPAY_AMOUNT = "experepayamount";//本位币(冲销)还款分摊

	public static final String EXPE_ORI_HAS_REIMAMOUNT = "expeorihasreimamount";//原币已报销金额(支付)
	public static final String EXPE_HAS_REIMAMOUNT = "expehasreimamount";//本位币已报销金额(支付)

	public static final String EXPE_ENTRY_COSTCOMPANY = "entrycostcompany";//费用承担公司
	public static final String EXPE_ENTRY_COSTDEPT = "entrycostdept";//费用承担部门

	public static final String EXPE_INVOICE_NO = "invoiceno_entry";
	/**
	 * The constant is named for a code, but its key string is invoicelink, so lookups through it
	 * reach the invoicelink field; its share-detail twin is sdinvoicelink.
	 */
	public static final String EXPE_INVOICE_CODE = "invoicelink";
	public static final String EXPE_SPECIAL_INVOICE = "is_special_invoice";

	public static final String PROXYAMT = "proxyamt";//代垫金额
	/**
	 * PROXYAMT and CURPROXYAMT share one label but are two distinct keys, proxyamt and
	 * curproxyamt, and follow the same cur prefix as price and curprice below.
	 */
	public static final String CURPROXYAMT = "curproxyamt";//代垫金额

	public static final String REIMBURSER = "reimburser";//受益人
	public static final String ITEMINOUTAMOUNT = "iteminoutamount";//转入金额
	public static final String ITEMREASONFORTRANSFEROUT = "itemreasonfortransferout";
	public static final String OFFSET="offset";//是否红字发票
	public static final String DEDUCTIBLETAX="deductibletax";
	public static final String ITEMFROM = "itemfrom";//报销单来源

	public static final String EXPE_PRICE = "price";
	public static final String EXPE_CURPRICE = "curprice";

	//分摊明细分录
	public static final String SHAREDETAILVIEW = "sharedetailview";
	/**
	 * SHAREDETAILVIEW and this key differ only by the er_ prefix and are separate strings, so each
	 * must be used where that exact key is expected.
	 */
	public static final String ER_SHAREDETAILVIEW = "er_sharedetailview";

	public static final String ISBEFORESHARE = "isbeforeshare";//share_end=> 判断是否为插入中间的单据
	/**
	 * From here the sd-prefixed keys match an expense entry key above with the prefix added, such
	 * as sdtaxrate for taxrate and sdinvoicelink for invoicelink. sdquotetype is the exception,
	 * since its unprefixed partner is expquotetype.
	 */
	public static final String SHAREDETAILENTRY = "sharedetailentry";
	public static final String SDENTRYCOSTCOMPANY = "sdentrycostcompany";//费用承担公司
	public static final String SDENTRYCOSTDEPT = "sdentrycostdept";//费用承担部门
	public static final String SDEXPENSEITEM = "sdexpenseitem";//费用项目
	public static final String SDSTD_PROJECT = "sdstd_project";//项目
	public static final String SDENTRYMONTH = "sdentrymonth";//所属月
	public static final String SDHAPPENDATE = "sdhappendate";//业务发生日期
	public static final String SDENTRYCURRENCY = "sdentrycurrency";//币别
	public static final String SDEXCHANGERATE= "sdexchangerate";//汇率

	public static final String SDEXPENSEAMOUNT = "sdexpenseamount";//申请金额
	public static final String SDCURREXPENSEAMOUNT = "sdcurrexpenseamount";//本位币金额(申请)

	public static final String SDTAXRATE = "sdtaxrate";//本次审批金额(税率)
	public static final String SDTAXAMOUNT = "sdtaxamount";//本次审批金额(税金)
	public static final String SDAPPROVETAX = "sdapprovetax";//本次审批金额(未税金额)
	public static final String SDORIENTRYAMOUNT = "sdorientryamount";//原币金额(申请)
	public static final String SDEXPEAPPROVEAMOUNT = "sdexpeapproveamount";//原币金额(审核)
	public static final String SDEXPEAPPROVECURRAMOUNT = "sdexpeapprovecurramount";//本位币金额(审核)

	public static final String SDPRICE = "sdprice";
	public static final String SDCURPRICE = "sdcurprice";

	/**
	 * The share rate key has no expense entry partner in this class, while ShareBillConstant uses
	 * the bare sharerate for its month share rate.
	 */
	public static final String SDSHARERATE = "sdsharerate";//分摊比例
	public static final String SDREMARK = "sdremark";//备注
	public static final String SDQUOTETYPE = "sdquotetype";

	public static final String SDIS_SPECIAL_INVOICE = "sdis_special_invoice";
	public static final String SDOFFSET="sdoffset";//是否红字发票
	public static final String SDDEDUCTIBLETAX="sddeductibletax";
	public static final String SDINVOICENO_ENTRY = "sdinvoiceno_entry";//发票号
	public static final String SDINVOICELINK = "sdinvoicelink";//发票代码

	public static final String SDSERIALNO_ENTRY = "sdserialno_entry";
	public static final String SDINVOICETYPEITEM = "sdinvoicetypeitem";
	public static final String SDEXPENSEGOODSNAME = "sdexpensegoodsname";
	public static final String SDTAXCLASSCODE = "sdtaxclasscode";//税收分类
	public static final String SDTAXCLASSCODESIMPLENAME = "sdtaxclasscodesimplename";//税收分类简称

	public static final String SDAIRPORTCONSTRUCTIONFEE="sdairportconstructionfee";//机场建设费
	/**
	 * The unprefixed airport fee key is declared after its sd twin. The waiting-entry twin in
	 * ShareBillConstant is shortened to airportconstructionfee_w, so it can't be built by
	 * appending _wait.
	 */
	public static final String AIRPORTCONSTRUCTIONFEE = "airportconstructionfee";

	public static final String SDITEMFROM = "sditemfrom";

	/**
	 * Holds the same string as ShareBillConstant.LKWAITENTRYID, so either constant reaches the
	 * same field.
	 */
	public static final String LKWAITENTRYID = "lkwaitentryid";//对应待分摊单据id

	/**
	 * The cost center key keeps the std_ segment after the sd prefix. Its expense entry partner is
	 * std_entrycostcenter, declared at the end of the class.
	 */
	public static final String SDSTD_ENTRYCOSTCENTER = "sdstd_entrycostcenter";//费用承担成本中心

	//分摊明细自定义字段
	public static final String SDENTRYWLTYPE = "sdentrywltype";
	/**
	 * These custom share-detail keys pair with entrywltype_wait, entrywlunit_wait and
	 * entryproducttype_wait in ShareBillConstant.
	 */
	public static final String SDENTRYWLUNIT = "sdentrywlunit";
	public static final String SDENTRYPRODUCTTYPE = "sdentryproducttype";

	public static final String MONTHRULE_STARTDATE = "monthrule_startdate";
	public static final String MONTHRULE_ENDDATE = "monthrule_enddate";

	/**
	 * The trip item entry's key is the generic entryentity, not expenseentryentity, so the two
	 * entries must not be confused when reading a bill's rows.
	 */
	public static final String TRIP_ITEM_ENTRY = "entryentity";
	public static final String SDTRIPITEM = "sdtripitem";
	public static final String SDITEMINOUTAMOUNT = "sditeminoutamount";
	public static final String TRIPITEM_WAIT = "tripitem_wait";

	/**
	 * The four wbsrc keys share one prefix and differ by suffix: bill type, entry id, bill id and
	 * bill number.
	 */
	public static final String ITEM_WBSRCBILLTYPE = "wbsrcbilltype";
	public static final String ITEM_WBSRCENTRYID = "wbsrcentryid";
	public static final String ITEM_WBSRCBILLID = "wbsrcbillid";
	public static final String ITEM_WBSRCBILLNO = "wbsrcbillno";

	/*代扣代缴信息*/
	public static final String EntryEntityId_withholdingentry = "withholdingentry";
	/**
	 * Every withholding entry key starts with wh or withholding except this one, whose value is
	 * the generic seq, so it is not unique to the withholding entry.
	 */
	public static final String Withholdingentry_Seq = "seq";
	public static final String Withholdingentry_Whcurrency = "whcurrency";
	public static final String Withholdingentry_Whquotetype = "whquotetype";
	public static final String Withholdingentry_Whexchangerate = "whexchangerate";
	public static final String Withholdingentry_Orgiwhbalanceamount = "orgiwhbalanceamount";
	public static final String Withholdingentry_Whbalanceamount = "whbalanceamount";
	public static final String Withholdingentry_Whbursedamount = "whbursedamount";
	public static final String Withholdingentry_Whbursedcurramount = "whbursedcurramount";
	public static final String Withholdingentry_Withholdingbillno = "withholdingbillno";
	public static final String Withholdingentry_Whpayername = "whpayername";
	public static final String Withholdingentry_Whbizdate = "whbizdate";
	public static final String Withholdingentry_Whdescription = "whdescription";
	public static final String Withholdingentry_Whbillpayertype = "whbillpayertype";
	public static final String Withholdingentry_Whbillpayerid = "whbillpayerid";
	public static final String Withholdingentry_Whitemid = "whitemid";
	public static final String Withholdingentry_Whcostcompany = "whcostcompany";
	public static final String Withholdingentry_Withholdingtype = "withholdingtype";
	public static final String Withholdingentry_Whsrcbillid = "whsrcbillid";
	public static final String Withholdingentry_Whsrcentryid = "whsrcentryid";
	public static final String Withholdingentry_Whsrcbilltype = "whsrcbilltype";
	/**
	 * The three whentrycost keys mirror entrycostcompany, entrycostdept and std_entrycostcenter
	 * with a wh prefix, and for the cost center the std_ segment is dropped.
	 */
	public static final String Withholdingentry_Whentrycostcompany = "whentrycostcompany";
	public static final String Withholdingentry_Whentrycostdept = "whentrycostdept";
	public static final String Withholdingentry_Whentrycostcenter = "whentrycostcenter";

	//费用承担成本中心
	public static final String EXPE_ENTRY_COSTCENTER = "std_entrycostcenter";

}
