/*
 * Collects the string keys of the contract bill ("contractbill"): header fields, the expense entry
 * with its rule and link sub-entries, the share-detail entry, the contract-party and
 * contract-relation entries, project write-off fields, toolbar buttons and operation names. No
 * member holds logic. Callers read and write fields by these names, so changing a value breaks
 * every lookup that used it without any compile error. Amount keys follow one pattern throughout:
 * a plain name for the local currency, a "curr" part for the quote currency and an "ori" prefix
 * for the original currency. Many values repeat, notably "seq" in each entry and the header keys
 * shared with BasePageConstant.
 */
package kd.fi.er.common.constant;

public class ErContractBillConstant {


	// 基础信息页签
	public static final String ADVCONAPPROJECT = "advconapproject";    // 关联单据
	/**
	 * Basic-info tab keys start here. CONTRACT_PARTY_ENTRY names the collection that the
	 * Contractpartyentry_ keys further down belong to.
	 */
	public static final String CONTRACT_TYPE = "contracttype";   //合同分类
	public static final String SCMCTYPE = "scmctype";   //采购类型
	public static final String FRAMEWORKCONTRACT = "frameworkcontract";   //框架协议
	public static final String CONTRACT_PARTY_ENTRY = "contractpartyentry";   //合同关联方
	public static final String DELETE_ENTRY_PARTY = "deleteentryparty";  //合同关联方删除
	public static final String CONTRACT_CURRENCY = "contractcurrency";  //合同币别
	/**
	 * QUOTE_TYPE and EXP_QUOTE_TYPE are the header and expense-entry quote-currency keys; the
	 * entry one pairs with ENTRY_CURRENCY for the row's own currency.
	 */
	public static final String QUOTE_TYPE = "quotetype";  //报价币
	/**
	 * CHANGE_RATE ("changerate") and EXCHANGE_RATE ("exchangerate") are distinct keys despite
	 * their similar names, so the two are not interchangeable.
	 */
	public static final String CHANGE_RATE = "changerate";  //汇率换算时间
	public static final String ENTRY_CURRENCY = "entrycurrency";  //费用项目币别
	public static final String EXP_QUOTE_TYPE = "expquotetype";  //费用项目报价币
	public static final String EXCHANGE_RATE = "exchangerate";  //给清帐新增汇率时间字段
	/**
	 * The expense amount is kept in three currencies under separate keys: EXPENSE_AMOUNT (local),
	 * CURR_EXPENSE_AMOUNT (quote) and ORI_ENTRY_AMOUNT (original).
	 */
	public static final String EXPENSE_AMOUNT = "expenseamount";  // 费用金额字段
	public static final String CURR_EXPENSE_AMOUNT = "currexpenseamount";  // 报价币金额字段
	public static final String ORI_ENTRY_AMOUNT = "orientryamount";  // 原币金额字段
	/**
	 * The EXP_ prefix exists only in the member names; the stored keys are plain "taxrate" and
	 * "taxamount".
	 */
	public static final String EXP_TAX_RATE = "taxrate";  // 费用项目税率字段
	public static final String EXP_TAX_AMOUNT = "taxamount";  // 费用项目税额字段
	public static final String EXP_PRICE_WITH_TAX = "exppricewithtax";    //费用项目本币含税单价
	public static final String NUM = "num";  // 数量字段
	public static final String ORI_APPLY_AMOUNT = "oriapplyamount";  // 已申请金额
	/**
	 * These are the header totals. CONTRACTAMOUNT and BILL_TAX_AMOUNT are separate keys that are
	 * both described as the contract amount; ORIGINAL_AMOUNT is the original-currency figure and
	 * BILL_TAX_RATE is the header rate.
	 */
	public static final String CONTRACTAMOUNT= "contractamount";//合同金额
	public static final String BILL_TAX_AMOUNT = "billtaxamount";//表头合同金额
	public static final String ORIGINAL_AMOUNT = "originalamount";//表头合同原币金额
	public static final String BILL_TAX_RATE = "billtaxrate";//表头合同税率
	/**
	 * CONTRACTS_CONN holds the linked framework contracts, and CONTRACT_RELATION names the
	 * relation entry whose Contractrelation_ keys appear below. SELECT_CONTRACTS is the key for
	 * choosing the contracts to link.
	 */
	public static final String CONTRACTS_CONN = "contractsconn";  // 关联的框架合同
	public static final String CONTRACT_RELATION = "contractrelation";  // 合同关联关系表
	public static final String SELECT_CONTRACTS = "selectcontracts";  // 选择关联的合同
	public static final String BASE_DATA_BILL_NO = "basedatabillno";//基础资料单据编号
	public static final String PARTY_TYPE = "partytype";  // 合同相对方类型
	public static final String CONTRACT_PARTY = "contractparty";  // 合同相对方
	public static final String SIGN_CONTRACT = "signcontract";  // 签约主体
	public static final String PART_A = "parta";  // 甲方
	public static final String PART_B = "partb";  // 乙方信息
	public static final String PART_OTHER = "partother";    //其他

	/** 付款比例*/
	public static final String PAYPERCENT = "paypercent";
	/** 分摊金额*/
	public static final String PRORATA_AMOUNT = "prorataamount";
	/** 分摊比例*/
	public static final String PAYBYRATA = "paybyrata";
	/** 分摊金额含税*/
	public static final String PRORATA_TAXAMOUNT = "proratataxamount";
	/** 标准单据类型*/
	public static final String SBILLTYPE = "sbilltype";

	/**
	 * This is the entity id of the contract bill itself. The header keys that follow reuse the
	 * same strings as BasePageConstant (for example "billno", "billstatus" and "org"), so either
	 * class's constant reaches the same field.
	 */
	public static final String EntityId = "contractbill";
	public static final String Billno = "billno"; // 单据编号
	public static final String Billstatus = "billstatus"; // 单据状态
	public static final String Creator = "creator"; // 创建人
	public static final String Modifier = "modifier"; // 修改人
	public static final String Auditor = "auditor"; // 审核人
	public static final String Auditdate = "auditdate"; // 审核日期
	public static final String Modifytime = "modifytime"; // 修改时间
	public static final String Createtime = "createtime"; // 创建时间
	public static final String Company = "company"; // 申请人公司
	public static final String Bizdate = "bizdate"; // 申请日期
	public static final String Iscurrency = "iscurrency"; // 启用多币别
	public static final String Description = "description"; // 摘要
	public static final String Costcompany = "costcompany"; // 申请人承担公司
	public static final String Costdept = "costdept"; // 申请人承担部门
	public static final String Applier = "applier"; // 申请人
	public static final String Org = "org"; // 申请部门
	public static final String Currency = "currency";

	public static final String Tel = "tel"; // 电话
	public static final String Formid = "formid"; // 标准单据类型
	public static final String Applierpositionstr = "applierpositionstr"; // 申请人职位
	public static final String Hasvoucher = "hasvoucher"; // 是否已生成凭证

	/**
	 * This is the expense entry collection. Each Expenseentryentity_ member is a field of one of
	 * its rows; the prefix exists only on the Java side, and the values omit it.
	 */
	public static final String EXPENSEENTRYENTITY = "expenseentryentity"; // 费用分录
	/**
	 * "seq" recurs as the row-order key in every entry collection defined here, so the value alone
	 * does not say which collection a row belongs to; select the collection first.
	 */
	public static final String Expenseentryentity_Seq = "seq";
	public static final String Expenseentryentity_Expenseitem = "expenseitem";
	public static final String Expenseentryentity_Happendate = "happendate";
	/**
	 * These give the application amount per row in local currency and, on the next line, in quote
	 * currency. The "ac" keys further down hold the already-allocated parts of these same two
	 * amounts.
	 */
	public static final String Expenseentryentity_Expeapproveamount = "expeapproveamount"; // 报销申请本币金额
	public static final String Expenseentryentity_Expeapprovecurramount = "expeapprovecurramount"; // 分录报销申请报价币金额
	public static final String Expenseentryentity_Entrycostcompany = "entrycostcompany";
	public static final String Expenseentryentity_Entrycostdept = "entrycostdept";
	public static final String Expenseentryentity_Budgetamount = "budgetamount";// 预算金额
	public static final String Expenseentryentity_Std_project = "std_project";
	/**
	 * This sub-entry of the expense entry holds the allocation rules. Its keys end in _orgrule,
	 * _monthrule or _comrule, apart from seq, shareremark and sharerulekey.
	 */
	public static final String SubEntryEntityId_expenseentryentity_rule = "expenseentryentity_rule"; // 费用分录费用分摊规则
	public static final String Expenseentryentity_rule_Seq = "seq";
	public static final String Expenseentryentity_rule_Entrycostcompany_orgrule = "entrycostcompany_orgrule";
	public static final String Expenseentryentity_rule_Entrycostdept_orgrule = "entrycostdept_orgrule";
	public static final String Expenseentryentity_rule_Entrymonth_monthrule = "entrymonth_monthrule";
	public static final String Expenseentryentity_rule_Std_project_comrule = "std_project_comrule";
	public static final String Expenseentryentity_rule_Sharerate_comrule = "sharerate_comrule"; // 分摊比例
	public static final String Expenseentryentity_rule_Shareremark = "shareremark";
	public static final String Expenseentryentity_rule_Sharerulekey = "sharerulekey";
	public static final String Expenseentryentity_rule_Shareamount_comrule = "shareamount_comrule"; // 分摊金额
	public static final String Expenseentryentity_rule_Shareappamount_comrule = "shareappamount_comrule"; // 分摊报销金额
	/**
	 * These are the balance amounts per row in original currency (orgiexpebalanceamount, spelled
	 * "orgi") and in local currency.
	 */
	public static final String Expenseentryentity_Orgiexpebalanceamount = "orgiexpebalanceamount"; // 原币报销余额
	public static final String Expenseentryentity_Expebalanceamount = "expebalanceamount"; // 费用报销余额
	/**
	 * These are the pushed and reimbursed amounts per row in local currency; the quote-currency
	 * versions are Reimbursedcurramount and Pushedcurramount below.
	 */
	public static final String Expenseentryentity_Pushedamount = "pushedamount"; // 本币已下推金额
	public static final String Expenseentryentity_Reimbursedamount = "reimbursedamount"; // 本币已报销金额
	public static final String Expenseentryentity_Reimbursedcurramount = "reimbursedcurramount"; // 报价币已报销金额
	public static final String Expenseentryentity_Canloanamount = "canloanamount"; // 可借款金额
	
	public static final String Expenseentryentity_Canloancurramount = "canloancurramount"; // 可借款金额(报价币)
	public static final String Expenseentryentity_Pushedcurramount = "pushedcurramount"; // 报价币已下推金额

	public static final String Expenseentryentity_Mobiledeldoneflag = "mobiledeldoneflag"; // 手机删行标记
	public static final String Expenseentryentity_Std_entrycostcenter = "std_entrycostcenter"; // 分录成本中心
	/**
	 * The wbsrc keys store the source bill type, the bill id, the entry id and, further down, the
	 * bill number. Together they link each row back to the document it came from.
	 */
	public static final String Expenseentryentity_Wbsrcbilltype = "wbsrcbilltype"; // 公共字段里的“来源单据”
	public static final String Expenseentryentity_Wbsrcbillid = "wbsrcbillid"; // 公共字段里的“来源单据ID”
	public static final String Expenseentryentity_Wbsrcentryid = "wbsrcentryid"; // 公共字段里的“来源分录ID”
	public static final String Expenseentryentity_Price = "price"; // 单价
	public static final String Expenseentryentity_Entryremark = "entryremark"; // 费用事由
	/**
	 * These hold the withholding tax per row in original and local currency. The header
	 * Withholdingamount further down is the original-currency amount.
	 */
	public static final String Expenseentryentity_Exporiwithholdingamount= "exporiwithholdingamount"; //原币预扣税额
	public static final String Expenseentryentity_Expwithholdingamount = "expwithholdingamount"; //本位币预扣税额
	/*关联报销申请单号*/
	public static final String Expenseentryentity_Wbsrcbillno ="wbsrcbillno";

	/**
	 * These are the advance-payment available amounts in local and original currency.
	 * Entrychangeableamount below is a separate key that is shown when querying, per its note.
	 */
	public static final String Expenseentryentity_Entrychangeamount ="entrychangeamount";//代垫可用金额
	public static final String Expenseentryentity_Entryorichangeamount ="entryorichangeamount";//代垫可用金额(原币)
	public static final String Expenseentryentity_Entrycontractamount = "entrycontractamount";//已占用合同金额

	public static final String Expenseentryentity_Entrychangeableamount ="entrychangeableamount";//查询时显示代垫可用金额

	public static final String Expenseentryentity_Itemfrom ="itemfrom";//费用项目来源

	// 已分摊的费用合同占用金额
	public static final String Expenseentryentity_Acexpeapproveamount = "acexpeapproveamount"; // 已分摊申请本币金额
	public static final String Expenseentryentity_Acexpeapprovecurramount = "acexpeapprovecurramount"; // 已分摊申请报价币金额
	
	// 已分摊的费用合同税额和原币金额
	public static final String Expenseentryentity_Changetaxamount = "changetaxamount"; // 预设可以替代税额
	/**
	 * These are preset ("change") and allocated ("ac") pairs: changetaxamount with actaxamount,
	 * and changeorientryamount with acorientryamount. They match acexpeapproveamount and
	 * acexpeapprovecurramount above, which pair with the row's application amounts.
	 */
	public static final String Expenseentryentity_Actaxamount = "actaxamount"; // 已分摊替代税额
	public static final String Expenseentryentity_Changeorientryamount = "changeorientryamount"; // 预设可替代原币金额
	public static final String Expenseentryentity_Acorientryamount = "acorientryamount"; // 已分摊替代原币金额

	public static final String Expenseentryentity_Curprice = "curprice"; // 含税单价
	public static final String Expenseentryentity_Changeprice = "changeprice"; // 报销替代单价
	public static final String Expenseentryentity_Changecurprice = "changecurprice"; // 报销替代报销币金额
	public static final String Expenseentryentity_Approvetax = "approvetax"; // 申请税额

	public static final String Expenseentryentity_Paymenttypeid = "paymenttypeid"; // 付款方式
	/**
	 * This has the same "paypercent" value as the header PAYPERCENT, so the row field and the
	 * header constant share one key name.
	 */
	public static final String Expenseentryentity_Paypercent = "paypercent"; // 付款比例
	
	public static final String Expenseentryentity_Invoicetype = "invoicetype"; // 发票类型
	public static final String Expenseentryentity_Assetunit = "assetunit"; // 计价单位



	/**分录产品类型*/
	public static final String Expenseentryentity_Fentryproducttype = "fentryproducttype";

	/**
	 * These are the paid and unpaid amounts of the current payment per row, in original currency
	 * (ori prefix) and local currency. The header counterparts are Orinotpayamount through
	 * Payedamount.
	 */
	public static final String Expenseentryentity_oriexppayedamount = "oriexppayedamount"; //本次原币支付
	public static final String Expenseentryentity_oriexpnotpayamount = "oriexpnotpayamount"; //本次原币未支付
	public static final String Expenseentryentity_exppayedamount = "exppayedamount"; //本次已支付
	public static final String Expenseentryentity_expnotpayamount = "expnotpayamount"; //本次未支付




	/**
	 * This link sub-entry records the downstream documents of each row: internal code, bill id and
	 * entry internal code. Each key repeats the collection name as its prefix.
	 */
	public static final String SubEntryEntityId_expenseentryentity_lk = "expenseentryentity_lk"; // 费用分录关联查询
	public static final String Expenseentryentity_lk_Seq = "seq";
	public static final String Expenseentryentity_lk_Expenseentryentity_lk_stableid = "expenseentryentity_lk_stableid"; // 下游单据内码
	public static final String Expenseentryentity_lk_Expenseentryentity_lk_sbillid = "expenseentryentity_lk_sbillid"; // 下游单据id
	public static final String Expenseentryentity_lk_Expenseentryentity_lk_sid = "expenseentryentity_lk_sid"; // 下游单据分录内码

	public static final String Expensesassumeshowtypes = "expensesassumeshowtypes"; // 不承担费用类型
	public static final String Isquerybudget = "isquerybudget"; // 查询预算结果
	public static final String Hasexception = "hasexception"; // 是否存在异常分录行
	public static final String Head_paydate = "head_paydate"; // 预计支付日期
	public static final String Isoverbudget = "isoverbudget"; // 是否超预算
	public static final String Text_tips = "text_tips"; // 提示语
	public static final String Unauditmsg = "unauditmsg"; // 不支持审核原因

	/**
	 * These are header settings for sharing; the resulting rows are kept in the sharedetailentry
	 * collection below.
	 */
	public static final String Sharerule = "sharerule"; // 分摊规则
	public static final String Sharerule_startdate = "sharerule_startdate"; // 分摊规则开始年月
	public static final String Sharerule_enddate = "sharerule_enddate"; // 分摊规则结束年月
	public static final String Sharemethod = "sharemethod";
	public static final String Isbeforeshare = "isbeforeshare"; // 审核前是否分摊
	public static final String Isshared = "isshared"; // 是否分摊
	/**
	 * Share-detail rows copy the expense-entry fields under an "sd" prefix (sdexpenseamount for
	 * expenseamount, sdtaxrate for taxrate, sdentrycostcompany for entrycostcompany), so each
	 * shared field has a separate key in this collection.
	 */
	public static final String EntryEntityId_sharedetailentry = "sharedetailentry"; // 分摊明细
	public static final String Sharedetailentry_Seq = "seq";
	public static final String Sharedetailentry_Sdentrycostcompany = "sdentrycostcompany";
	public static final String Sharedetailentry_Sdentrycostdept = "sdentrycostdept";
	public static final String Sharedetailentry_Sdexpenseitem = "sdexpenseitem";
	public static final String Sharedetailentry_Sdstd_project = "sdstd_project";
	public static final String Sharedetailentry_Sdentrymonth = "sdentrymonth";
	public static final String Sharedetailentry_Sdhappendate = "sdhappendate";
	public static final String Sharedetailentry_Sdentrycurrency = "sdentrycurrency";
	public static final String Sharedetailentry_Sdexchangerate = "sdexchangerate";
	public static final String Sharedetailentry_Sdexpenseamount = "sdexpenseamount";
	public static final String Sharedetailentry_Sdcurrexpenseamount = "sdcurrexpenseamount";
	public static final String Sharedetailentry_Sdtaxrate = "sdtaxrate";
	public static final String Sharedetailentry_Sdtaxamount = "sdtaxamount";
	public static final String Sharedetailentry_Sdorientryamount = "sdorientryamount";
	public static final String Sharedetailentry_Sdexpeapproveamount = "sdexpeapproveamount";
	public static final String Sharedetailentry_Sdexpeapprovecurramount = "sdexpeapprovecurramount";
	public static final String Sharedetailentry_Sdprice = "sdprice";
	public static final String Sharedetailentry_Sdsharerate = "sdsharerate";
	public static final String Sharedetailentry_Sdremark = "sdremark";
	/**
	 * Lkwaitentryid does not follow the sd prefix. Issharepush marks whether the row was pushed as
	 * a share.
	 */
	public static final String Sharedetailentry_Lkwaitentryid = "lkwaitentryid";
	public static final String Sharedetailentry_Sdstd_entrycostcenter = "sdstd_entrycostcenter"; // 成本中心
	public static final String Sharedetailentry_Sdentrywltype = "sdentrywltype"; // 物流类型
	public static final String Sharedetailentry_Sdentrywlunit = "sdentrywlunit"; // 物流单位
	public static final String Sharedetailentry_Sdentryproducttype = "sdentryproducttype"; // 产品类型
	public static final String Sharedetailentry_Sdquotetype = "sdquotetype"; // 报价币
	public static final String Sharedetailentry_Sdcurprice = "sdcurprice"; // 报销币单价
	public static final String Sharedetailentry_Issharepush = "issharepush"; // 是否分摊推单
	public static final String Sharedetailentry_Sdapprovetax = "sdapprovetax"; // 分摊税额

	public static final String Projectower = "projectower"; // 主要负责人
	public static final String Nextauditor = "nextauditor"; // 下个节点审核人
	public static final String Stdbilltype = "stdbilltype";

	/**
	 * These are the rows of the contractpartyentry collection. Fliaison is "fliaison" here, while
	 * the header FLIAISON below is "contactperson", so the two contact keys differ.
	 */
	public static final String Contractpartyentry_Seq = "seq";
	public static final String Contractpartyentry_Signtel = "signtel"; // 联系电话
	public static final String Contractpartyentry_Taxcertificate = "taxcertificate"; // 纳税人识别号
	public static final String Contractpartyentry_Fliaison = "fliaison"; // 联系人
	
	//关联借款外层字段
	public static final String Applyamount = "applyamount";
	/**
	 * These are outer-level loan keys in local currency; their original-currency counterparts
	 * Oriusedamount, Oricanloanamount and Oriloanedamount follow further down.
	 */
	public static final String Imageno = "imageno";
	public static final String Balanceamount = "balanceamount";
	public static final String Loanedamount = "loanedamount";
	public static final String Billcanloanamount= "billcanloanamount";//查询时关联借款金额
	public static final String Approveamount = "approveamount";
	public static final String Usedamount = "usedamount";
	public static final String Changetimes = "changetimes";  //填写预设替代次数
	/**
	 * This has the same "std_costcenter" value as BasePageConstant.COST_CENTER.
	 */
	public static final String Std_costcenter = "std_costcenter"; //承担成本中心
	public static final String Withholdingamount = "withholdingamount"; //预扣税额原币金额
	/*
	* 借款单-付款计划单-用车申请单-差旅借款申请单 使用
	*
	* */
	public static final String Changetype = "changetype"; //填写预设替代是否可替代
	/*
	 * 借款单-付款计划单-用车申请单-差旅借款申请单 使用*/
	public static final String Isimport = "isimport"; //判断新增付款计划单是由引借款单借入
    /*
    * 填写预设替代原币
    * */
    public static final String Oriusedamount = "oriusedamount";   //原币已用金额
    public static final String Oricanloanamount = "oricanloanamount";   //原币可借款金额
	public static final String Oriloanedamount = "oriloanedamount";   //原币已借款金额

	/**合同发票相关*/
	/**付款单*/
	public static final String Invoiceamount="invoiceamount";//合同已收票金额
	public static final String Invoiceamountremain="invoiceamountremain";//合同未收票金额
	/**发票記录*/
	public static final String Acsumtaxamount="acsumtaxamount";// 合同已收票本位币金额
	public static final String Acsumoriamount="acsumoriamount";// 合同已收票原币金额

	/**费用项目的新增和删除*/
	public static final String Detailtype="detailtype";	// 关联清账金额明细类型
	/**
	 * Detailtype pairs with Changeamount to describe linked clearing amounts. Acapproveamount
	 * below holds the same kind of amount for the trip loan application bill.
	 */
	public static final String Changeamount="changeamount";	//关联清账金额


	//关联清账金额(差旅借款申请单)
	public static final String Acapproveamount="acapproveamount";

	//关联费用-关联付款计划单控制金额更新
	public static final String Orinotpayamount="orinotpayamount";   //原币本次未支付
	/**
	 * The header group's names drop the "exp" part of the entry keys; for example, oripayedamount
	 * stands against oriexppayedamount.
	 */
	public static final String Notpayamount="notpayamount";   //本次未支付
	public static final String Oripayedamount="oripayedamount";   //原币本次已支付
	public static final String Payedamount="payedamount";   //本次已支付

	/**合同管理中可用金额*/
	public static final String Oribalanceamount = "oribalanceamount";

	/**
	 * These are business-type values rather than field keys: one for an application bill and one
	 * for a change bill.
	 */
	public static final String APPLY = "biztype_applybill"; // 申请单
	public static final String CHANGE = "biztype_changebill"; // 变更单

	public static final String Contractrelation_Seq = "seq";
	/**
	 * These are fields of the contractrelation entry named by CONTRACT_RELATION: sid holds the
	 * changed contract's id, and basedataid1 holds the base-data bill number id.
	 */
	public static final String Contractrelation_Sid = "sid"; // 变更合同id
	public static final String Contractrelation_Basedataid1 = "basedataid1"; // 基础资料单据编号id

	public static final String Partbtype = "partbtype";  // 销售单
	public static final String Contractname = "contractname";  // 合同名称
	public static final String Contractcode = "contractcode";  // 合同编号
	public static final String Enddate = "enddate";  // 合同结束日期
	public static final String Signdate = "signdate";  // 合同签约日期
	/**
	 * The member name is Stardate, but the value is "startdate".
	 */
	public static final String Stardate = "startdate";	// 合同开始日期
	public static final String Version = "version";	//	合同版本号
	public static final String Projecttype = "projecttype";  // 项目类型
	public static final String Changedate = "changedate";     //数据变更日期

	//关联其它单据
	public static final String FLIAISON = "contactperson"; //联系人
	public static final String ENTRY_LINKMAN = "entry_linkman"; // 合同单联系人
	/**
	 * PHONE reuses "signtel", the same key as Contractpartyentry_Signtel above.
	 */
	public static final String PHONE = "signtel"; // 电话号码

	/**
	 * This is the header link entry. The keys of expenseentryentity_lk describe downstream
	 * documents, whereas these describe the source bill.
	 */
	public static final String EntryEntityId_billhead_lk = "billhead_lk"; // 关联关联关系分录
	public static final String Billhead_lk_Seq = "seq";
	public static final String Billhead_lk_Billhead_lk_stableid = "billhead_lk_stableid"; // 来源单据内码
	public static final String Billhead_lk_Billhead_lk_sbillid = "billhead_lk_sbillid"; // 源单编号
	public static final String Billhead_lk_Billhead_lk_sid = "billhead_lk_sid"; // 源单行号


	/**
	 * There are four change buttons, a to d, plus a framework one. BAR_CHANGEF's value
	 * "bar_changed_frame" starts with BAR_CHANGED's "bar_changed", so a prefix match on the latter
	 * also matches it.
	 */
	public static final String BAR_CHANGEA = "bar_changea"; // 变更合同按钮
	public static final String BAR_CHANGEB = "bar_changeb"; // 变更合同按钮
	public static final String BAR_CHANGEC = "bar_changec"; // 变更合同按钮
	public static final String BAR_CHANGED = "bar_changed"; // 变更合同按钮
	public static final String BAR_CHANGEF = "bar_changed_frame"; // 框架变更合同按钮

	//关联项目中付款计划
	public static final String PROJECT_ENTRY_ENTITY= "projectentryentity";
	/**
	 * This is the button for pulling linked projects. The project entry fields follow, with the
	 * same ori and local pairing used elsewhere.
	 */
	public static final String DRAW_PROJECT_BTN= "draw_project"; //拉取关联项目按钮

	public static final String WRITE_OFF_TYPE= "writeofftype";
	public static final String PROJECT_CURRENCY= "projectcurrency";
	/**
	 * These are the write-off and available amounts per project row, each kept as an
	 * original-currency (ori) key and a local key.
	 */
	public static final String  ORI_PROJECT_WRITE_OFF_AMOUNT= "oriprojectwriteoffamount";
	public static final String  PROJECT_WRITE_OFF_AMOUNT= "projectwriteoffamount";
	public static final String  ORI_PROJECT_CAN_AMOUNT= "oriprojectcanamount";
	public static final String  PROJECT_CAN_AMOUNT= "projectcanamount";
	public static final String PROJECT_CHANGE_RATE= "projectchangerate";
	public static final String PROJECT_QUOTE_TYPE= "projectquotetype";

	//合同服务费用冻结和解冻
	public static final String OP_FROZEN = "frozen";
	public static final String UN_FROZEN = "unfrozen";

	//开关的状态存放
	public static final String BEFORE_FROZEN_STATU = "beforefrozenstatu";

	public static final String PUBLIC_REIMBURSE = "publicreimburse";
	//申请单推单预提单按钮
	public static final String PUSH_TOPREPAY= "pushtoprepay";
	//申请单推单终止单按钮
	public static final String PUSH_TOSTOPBILL= "pushtocontractstop";
	//项目关联单据弹窗
	public static final String PROJECT_BILLNO = "projectbillno";
	//静默推变更单
	public static final String PUSH_CONTRACTCHANGE = "pushcontractchange";
	//引单成本估算单
	public static final String PUSH_COSTESTIMATEBILL = "pushcostestimatebill";

	/**合同部分页面操作*/
	public static final String SAVE = "save";
	public static final String SUBMIT = "submit";
	public static final String IMPORTDTS = "importdts";
}
