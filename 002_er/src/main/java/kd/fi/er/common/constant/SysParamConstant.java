/*
 * Collects the string keys of the expense module's system parameters, covering reimbursement
 * limits, travel standards and travelers, sharing, loans and repayment, invoices, quotas and
 * approval switches. Several stored keys are shorter than their constant names, such as
 * tripstandard, subsidiesdays and isamountlarger, and Itemamountedit alone starts with a capital
 * letter. A search by stored key therefore needs the value, not the name. Behaviour comes only
 * from the code that reads these parameters.
 */
package kd.fi.er.common.constant;

/**
 * 系统参数常量表
 */
public class SysParamConstant {

	/**
	 * Every member of the class is static, so an instance has no use, and the private constructor
	 * also stops any class outside this one from extending it.
	 */
	private SysParamConstant() {
		//禁止外部创建
	}

	/* 报销限额控制 */
	public static final String ISREIMBURSELIMITCONTROL = "isreimburselimitcontrol";

	public static final String ISSHOWBALANCEAMTINEXPDETA = "isshowbalanceamtinexpdeta";

	//系统参数-报销单是否允许自动发起付款申请
	public static final String IS_TO_PURCHASEBILL = "istopurchasebill";

	public static final String ALLOWMULTINVOICEMERGE = "allowmultinvoicemerge";

    //差旅单默认分录类型
    public static final String TRIPENTRYWAYTO = "tripentrywayto";

    //是否多人参与
    public static final String ISMULTRAVELERS="ismultravelers";
    //多人参与范围
    public static final String  MULTRAVELERSRANGE="multravelersrange";

    //差旅人员跟行程申请人挂钩
    public static final String TRAVELERSRELATIONTRIPREQ="travelersrelationtripreq";
	
	//是否使用月度报销单分录多行
	public static final String ISUSEDMONTHLYINVOICEENTRY="isusedmonthlyinvoiceentry";
	//控制分摊时是否展示母单费用项目
    public static final String ISSHOW_PARENTBILL_EXPITEM = "isshowparentbillexpitem";

    public static final String TRIPREQBILLSYNCYZJ = "tripreqbillsyncyzj";
    public static final String ISCURRENCYSHOWINTRIPENTRY = "iscurrencyshowintripentry";
    /**
     * 是否启用差旅标准
     */
    public static final String IS_ENABLE_TRIPSTANDARD = "tripstandard";
    /**
     * 是否启用旺季差旅标准
     */
    public static final String IS_ENABLE_HIGHSEASONTRIPSTANDARD = "highseasontripstd";

    /**
     * 是否按往返含对方账号同步标准
     */
    public static final String TRIPPARTNERACCSTD = "trippartneraccstd";

    /**
     * 差旅标准校验类型
     */
    public static final String TRIPSTANDCONTYPE = "tripstandcontype";

	/**
	 * 交通工具标准控制类型
	 */
	public static final String VEHICLECONTYPE = "vehiclecontype";

    /**
     * 差旅标准校验标准汇总
     */
    public static final String TRIPSTDSUMMARYCHECK = "tripstdsummarycheck";


    /**
     * 补助天数取值参数
     */
    public static final String SUBSIDIESDAYS_CACULATETYPE = "subsidiesdays";
    //修改成本承担取值
    public static final String ALTERCOSTBEAR = "altercostbear";
    public static final String OPENTYPEHOWGETVALUE = "opentypehowgetvalue";
    public static final String ISAUDIT_REVOCATION_BILL = "isauditrevocationbill";


    /**
     * 是否启用小KAP
     */
    public static final String ISUSE_LITTLEKAP = "isuselittlekap";
    /**
     * 公务卡报销生成其他应付款
     */
    public static final String ISPUBLICREIM_TO_PAYABLE = "ispublicreim_to_payable";

	public static final String ISQFILTERPROJECTBYUSER = "isqfilterprojectbyuser";//项目过滤条件是否自定义
    
    public static final String MANUALLYADDEXPENSEOFFSET = "manuallyaddexpenseoffset";//是否允许手工添加费用冲销

    /**
     * 预计还款日期根据参数来取值
     */
    public static final String EXPECTEDREPAYMENTDATE = "expectedrepaymentdate";

    /**
     * REPAYMENTDATEBASE sits next to EXPECTEDREPAYMENTDATE and shares its repayment-date subject,
     * but the two are separate keys.
     */
    public static final String REPAYMENTDATEBASE = "repaymentdatebase";
	
	/** 是否包含此卡口差异日志 **/
    public static final String ISISCXK = "isiscxk";
    
    /**
     * 冲销抵充单本次报销金额
     */
	public static final String IS_REIMBURSE_AMOUNT_LARGER_ZERO = "isamountlarger";

    /**
     * The key pairs amount with deductible tax. DEDUCTIBLEOFTAXPAYER further down is a separate
     * key, deductibleoftaxpayer.
     */
    public static final String ISAMOUNTTODEDUCTIBLETAX="isamounttodeductibletax";

    public static final String EXPENSESASSUMESHOWTYPES="expensesassumeshowtypes";

    public static final String REIMBURSELIMITCONTROLTYPE="reimburselimitcontroltype";
    
    public static final String EXCHANGERATEFROM="exchangeratefrom";
	
	public static final String ISMAPINVOICECLOUDIMAGE = "ismapinvoicecloudimage";

	/** 费用受发票影响 **/
    public static final String ITEMFILTERBYINVOICE = "itemfilterbyinvoice";

    /**
     * 是否影子系统勾选使用费用无纸化
     */
    public static final String ISPAPERLESSREPORT = "ispaperlessreport";

	/**
	 *  申请单是否需要影像
	 */
	public static final String ISAPPLYBILLNEEDIMAGE = "isapplybillneedimage";

    /**
     * 是否使用关账延期
     */
    public static final String CLOSEDELAYDAY = "closedelayday";

	/**
	 * 是否控制非借款人不可查看
	 */
	public static final String CONTROLLOAN = "controlloan";

	/**
	 * This static nested class holds two values, card and grid, reached as
	 * SysParamConstant.TripReimburseType.CARD. Its name matches the TRIP_RIMBURSE_TYPE key,
	 * tripreimbursetype, declared further down.
	 */
	public static class TripReimburseType {
		public static final String CARD = "card";
		public static final String GRID = "grid";
	}

    /**
     * The applier range key sits apart from the other range keys, MULTRAVELERSRANGE and
     * SCOPEOFMULTIREIMBURSER, and each is a separate parameter.
     */
    public static final String APPLIERSELECTRANGE = "applierselectrange";

	/**
	 *  按权限选择其他账户
	 */
	public static final String SELECTOTHERACCT_BYAUTH = "selectotheracctbyauth";

	// 是否启用补充报销金额及勾选 及行测控制
	public static final String ISAMOUNTOVERINVOICE = "isamountoverinvoice";

	/**
	 * 项目强制分摊
	 */
	public static final String ISALLSHARE = "isallshare";

	/**
	 *  是否控制进项税不允许输入可抵扣税额
	 */
	public static final String DEDUCTIBLEOFTAXPAYER = "deductibleoftaxpayer";

	/**
	 * 借款币种序时簿根据参数来判断
	 */
	public static final String INVOICEENTRYCURRENCY = "invoiceentrycurrency";
    // 报销单-费用明细-是否允许编辑
	public static final String ITEM_AMOUNT_EDIT = "Itemamountedit";
	/**
	 * 人员额度是否适用于报销单
	 */
	public static final String EMPQUOTAAPPLICABLEBILL = "empquotaapplicablebill";
	/**
	 * 部门额度是否适用于报销单
	 */
	public static final String DEPTQUOTAAPPLICABLEBILL = "deptquotaapplicablebill";



	/**
	 * 人员额度控制币别
	 */
	public static final String PERSONCTLCURRENCY = "personctlcurrency";
	/**
	 * 部门额度控制币别
	 */
	public static final String DEPTCTLCURRENCY = "deptctlcurrency";
	/**
	 * 申请人币别是否来源于银行账号
	 */
	public static final String ISGETACCOUNTCURRENCY = "isgetaccountcurrency";
	/**
	 * 里程补助是否可编辑费用承担公司
	 */
	public static final String ENABLECOSTCOMPANYEDIT = "enablecostcompanyedit";

	/**
	 * 对公借款关联出账单
	 */
	public static final String PUBLIC_UPBILLRANGE = "publicupbillrange";

	/**
	 * 多人出行时的出行人选择范围
	 */
	public static final String SCOPEOFMULTIREIMBURSER = "scopeofmultireimburser";
	/**
	 * The constant name spells RIMBURSE without the E, while its value is tripreimbursetype, so
	 * references must use the name as written.
	 */
	public static final String TRIP_RIMBURSE_TYPE = "tripreimbursetype";

	/** 行程申请日期控制 */
	public static final String TRIPDATECONTROL = "tripdatecontrol";
	/** 行程显示费用预算 */
	public static final String SHOWBUDGETPOSITION = "showbudgetposition";

	/** 对公借款关联出账单只能选取本单供应商参数 */
	public static final String PUBLICUPFILTERBYSUPPLIER = "publicupfilterbysupplier";

	/**
	 * 借款冲抵范围：
	 * 单据内所有分录  : 0
	 * 同费用项目&个人支付  ： 1
	 */
	public static final String LOANDRAWRANGE = "loandrawrange";

	public static final String UNITSHOWTYPES="unitshowtypes";

	/** 行程是否关联合同 */
	public static final String RELATIONCONTRACT = "relationcontract";

	/**
	 * 申请单注册的业务单位选择范围
	 */
	public static final String PUBLICCURRENTUNIT = "publiccurrentunit";

	/**
	 * 还款关联出账
	 */
	public static final String REPAYRELATERECEIVE = "repayrelatereceive";

	/**
	 * 日历天数及取整方式
	 */
	public static final String CALDAYCOUNTCHANGE = "caldaycountchange";

	/**
	 * 费用标准控制
	 */
	public static final String FEESTANDARDCONTROL = "feestandardcontrol";
	/**
	 * FEESTANDARDCONTROLTYPE is a separate key beside FEESTANDARDCONTROL, in the same pattern as
	 * VEHICLECONTYPE and TRIPSTANDCONTYPE for other controls.
	 */
	public static final String FEESTANDARDCONTROLTYPE = "feestandardcontroltype";
	
	/**
	 * 会议申请单关联差旅
	 */
	public static final String MEETTINGTOTRIP = "meettingtotrip";

}
