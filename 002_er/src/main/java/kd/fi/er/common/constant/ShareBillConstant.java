/*
 * Names the bill key of the cross-company expense sharing bill and the keys of its fields. These
 * cover the header share settings and totals, a waiting entry whose keys mostly append _wait to an
 * expense entry key, per-share amounts prefixed this_e_, and a rule form whose keys end in the
 * name of the rule they belong to. Only static string constants live here, so all behaviour comes
 * from the code that uses them.
 */
package kd.fi.er.common.constant;

public class ShareBillConstant {
	public static final String ER_EXPENSESHAREBILL = "er_expensesharebill";//报销费用跨公司分摊单
	
	public static final String CURRENCY = "currency";

	public static final String SHARESTATUS = "sharestatus";//分摊状态

	/**
	 * The rule values comrule, orgrule and monthrule reappear as suffixes of the rule-form keys at
	 * the end of the class, such as std_project_comrule and entrymonth_monthrule, so each
	 * rule-form field can be matched to a rule by its suffix.
	 */
	public static final String SHARERULE = "sharerule";//分摊规则表单
	public static final String SHARERULE_COMMON = "comrule";//通用规则
	public static final String SHARERULE_ORG = "orgrule";//分摊至公司或成本中心
	public static final String SHARERULE_MONTH = "monthrule";//分摊到月
	public static final String SHARERULE_YEAR = "yearrule";//分摊到年
	public static final String SHARERULE_EXPENSEITEM = "expenseitemrule";//费用项目明细
	public static final String SHARERULE_DATE = "sharerule_date";//通用日期(根据年和月组合)
	public static final String SHARERULE_STARTDATE = "sharerule_startdate";//通用日期参数-开始
	public static final String SHARERULE_ENDDATE = "sharerule_enddate";//通用日期参数-结束

	public static final String ISSHARED = "isshared";//是否分摊过

	public static final String SHARECOMPANY= "sharecompany";//是否启用分摊到公司

	public static final String SHAREMETHOD = "sharemethod";//分摊方式(公司分摊前置) <平均分摊、按比例分摊、按金额分摊>

	/**
	 * These are the three values of the sharemethod field, in the same order as the methods listed
	 * in its comment: average, by rate and by amount.
	 */
	public static final String SHAREMETHOD_AVG = "avg";
	public static final String SHAREMETHOD_RATE = "rate";
	public static final String SHAREMETHOD_AMOUNT = "amount";

	public static final String WAITAMOUNT = "waitamount";//待分摊金额

	/**
	 * waitamount and waitapproveamount carry the same label but are two distinct keys.
	 */
	public static final String WAITAPPROVEAMOUNT = "waitapproveamount";//待分摊金额

	public static final String REIMBURSEAMOUNT = "reimburseamount";//报销总金额
	public static final String APPROVEAMOUNT = "approveamount";//审批总金额

	public static final String SUMSHARERATE = "sumsharerate";//已分摊比例(月)
	public static final String CANSHARERATE = "cansharerate";//可分摊比例(月)
	public static final String SHARERATE = "sharerate";//分摊比例(月)

	/**
	 * Holds the same string as ExpenseEntryConstant.LKWAITENTRYID, so either constant reaches the
	 * same field.
	 */
	public static final String LKWAITENTRYID = "lkwaitentryid";//对应待分摊分录id

	public static final String REMARK = "remark";//备注

	//====================分摊费用明细分录
	public static final String ENTRYMONTH = "entrymonth";//所属月

	//====================分摊费用待分摊分录
	public static final String EXPENSEENTRYENTITY_WAIT = "expenseentryentity_wait";
	/**
	 * Most waiting-entry keys from here are an expense entry key with _wait appended, such as
	 * expenseitem_wait for expenseitem. The exceptions are the two keys ending in _w and the
	 * source-bill keys, which have no suffix.
	 */
	public static final String SOURCEBILLNO = "sourcebillno";//来源单据
	public static final String ENTRYCOSTCOMPANY_WAIT = "entrycostcompany_wait";//费用承担公司
	public static final String ENTRYCOSTDEPT_WAIT = "entrycostdept_wait";//费用承担部门
	public static final String EXPENSEITEM_WAIT = "expenseitem_wait";//费用项目
	public static final String STD_PROJECT_WAIT = "std_project_wait";//项目
	public static final String HAPPENDATE_WAIT = "happendate_wait";//业务发生日期
	public static final String ENTRYCURRENCY_WAIT = "entrycurrency_wait";//币别
	public static final String EXCHANGERATE_WAIT = "exchangerate_wait";//汇率
	public static final String EXPENSEAMOUNT_WAIT = "expenseamount_wait";//申请金额
	public static final String CURREXPENSEAMOUNT_WAIT = "currexpenseamount_wait";//本位币金额(申请)
	public static final String EXPEAPPROVEAMOUNT_WAIT = "expeapproveamount_wait";//未税金额-原币4(审核)
	/**
	 * The key ends in _w, not _wait, so it can't be built by appending _wait to
	 * expeapprovecurramount. The same holds for airportconstructionfee_w below.
	 */
	public static final String EXPAPPROVECURRAMOUNT_WAIT = "expeapprovecurramount_w";//未税金额-本位币7(审核)
	public static final String APPROVETAX_WAIT = "approvetax_wait";//本次审批金额(未税金额)
	public static final String TAXRATE_WAIT = "taxrate_wait";//本次审批金额(税率)
	public static final String TAXAMOUNT_WAIT = "taxamount_wait";//本次审批金额(税金)
	public static final String ORIENTRYAMOUNT_WAIT = "orientryamount_wait";//原币金额(申请)
	public static final String REMARK_WAIT = "remark_wait";

	public static final String IS_SPECIAL_INVOICE_WAIT = "is_special_invoice_wait";
	public static final String OFFSET_WAIT="offset_wait";//是否红字发票
	public static final String DEDUCTIBLETAX_WAIT="deductibletax_wait";
	public static final String INVOICENO_ENTRY_WAIT = "invoiceno_entry_wait";
	public static final String INVOICELINK_WAIT = "invoicelink_wait";

	public static final String SERIALNO_ENTRY_WAIT = "serialno_entry_wait";
	public static final String INVOICETYPEITEM_WAIT = "invoicetypeitem_wait";
	public static final String EXPENSEGOODSNAME_WAIT =  "expensegoodsname_wait";
	public static final String TAXCLASSCODE_WAIT =  "taxclasscode_wait";

	public static final String AIRPORTCONSTRUCTION_WAIT = "airportconstructionfee_w";//机场建设费

	public static final String ITEMFROM_WAIT = "itemfrom_wait";

	public static final String SRCBILLTYPE = "srcbilltype";//分摊单据标识
	public static final String SOURCEBILLID_ID = "sourcebillid";//来源单据id
	public static final String SOURCEENTRYID = "sourceentryid";//来源分录id

	public static final String STD_ENTRYCOSTCENTER_WAIT = "std_entrycostcenter_wait";//费用承担成本中心

	//分摊自定义字段
	public static final String ENTRYWLTYPE_WAIT = "entrywltype_wait";
	public static final String ENTRYWLUNIT_WAIT = "entrywlunit_wait";
	public static final String ENTRYPRODUCTTYPE_WAIT = "entryproducttype_wait";

	//分摊备注
	public static final String SHAREREMARK = "shareremark";

	public static final String EXPQUOTETYPE_WAIT = "expquotetype_wait";

	public static final String PRICE_WAIT = "price_wait";
	public static final String CURPRICE_WAIT = "curprice_wait";

	public static final String ITEMINOUTAMOUNT_WAIT = "iteminoutamount_wait";
	
	//分摊{申请本位币-当前累计分摊金额(包含本次)}
    public static final String ENTRYSHAREAMOUNT = "entrysharedamount";
	//分摊本次申请金额（本币）
	public static final String THIS_E_APPLYAMOUNT = "this_e_applyamount";
	//分摊本次申请本位币金额
	public static final String THIS_E_CURRAPPLYAMOUNT = "this_e_currapplyamount";
	//分摊本次审核金额（本币）
	public static final String THIS_E_APPROVEAMOUNT = "this_e_approveamount";
	//分摊本次审核本位币金额
	public static final String THIS_E_APPROVECURRAMOUNT = "this_e_approvecurramount";
	//分摊本次未税金额（本币）
	public static final String THIS_E_APPROVETAX = "this_e_approvetax";
	//分摊本次税金（本币）
	public static final String THIS_E_TAX = "this_e_tax";
	//分摊本次申请金额（税前，本币）
	public static final String THIS_E_NOTAX = "this_e_notax";
	//分摊本次审核未税金额
	public static final String THIS_E_APPORVETAX = "this_e_apporvetax";
	//分摊本次审核税前金额
	public static final String THIS_E_APPROVENOTAX = "this_e_approvenotax";
	/**
	 * this_e_curprice and this_e_iteminoutamount extend the this_e_ series above. Within that
	 * series, this_e_approvetax and this_e_apporvetax are two distinct keys, so neither can stand
	 * in for the other.
	 */
	public static final String THIS_E_CURPRICE = "this_e_curprice";
	public static final String THIS_E_ITEMINOUTAMOUNT = "this_e_iteminoutamount";
	
	
	
	//==================分摊至公司规则表单字段===========================
	public static final String EXPENSEENTRYENTITY_RULE = "expenseentryentity_rule";
	/**
	 * The rule-form constants end in _RULE, but their values end in the rule name. The value here
	 * ends in orgrule; project and share rate end in comrule, the month ends in monthrule and the
	 * cost center ends in crule.
	 */
	public static final String ENTRYCOSTCOMPANY_RULE = "entrycostcompany_orgrule";//费用承担公司
	public static final String ENTRYCOSTDEPT_RULE = "entrycostdept_orgrule";//费用承担部门
	public static final String STD_PROJECT_RULE = "std_project_comrule";//项目
	public static final String SHARERATE_RULE = "sharerate_comrule";//分摊比例 根据分摊方式分摊的内容隐藏
	public static final String ENTRYMONTH_RULE = "entrymonth_monthrule";//所属月
	
	/**
	 * Both target-amount keys carry the comrule suffix, like the project and share rate keys.
	 */
	public static final String SHAREAMOUNT_COMRULE = "shareamount_comrule";//分摊金额(目标)
	public static final String SHAREAPPAMOUNT_COMRULE = "shareappamount_comrule";//审批本位币金额(目标)
	
	public static final String SHARECURRENCY_COMRULE = "sharecurrency_comrule";//币别(隐藏) 
	
	//rule到share的待解分摊ID字段===费用
	public static final String SHARESEQ_COMRULE = "sharewaitseq_comrule";//行号
	/**
	 * SHARESEQ_COMRULE's value is sharewaitseq_comrule, which contains wait although the constant
	 * name does not.
	 */
	public static final String SHAREWAITID_COMRULE = "sharewaitid_comrule";//待分摊分录id
	
	//展示列表用来计算
	public static final String SHAREWAITID_EXPENSE_ITEM = "entryexpenseitem";
	/**
	 * Despite the SHAREWAITID_ names, the two values are entryexpenseitem and
	 * entrytravelexpenseitem, which differ only by the travel segment.
	 */
	public static final String SHAREWAITID_TRAVEL_EXPENSE_ITEM = "entrytravelexpenseitem";

	public static final String STD_ENTRYCOSTCENTER_CRULE = "std_entrycostcenter_crule";//费用承担成本中心
}
