/*
 * Holds string keys as public static final constants, with no methods and no state beyond them, so
 * other code can name a key by a Java identifier instead of repeating the literal. Most values are
 * lower-case words equal to the constant's name with the underscores dropped, and blank lines and
 * comments group them into header fields, trip and reimbursement entries, related bills, city
 * transport, accounts, loan clearing and cost centers. Each is a compile-time constant, so the
 * Java compiler copies the value into every class that reads it, and a changed value reaches those
 * classes only after they are recompiled. Several constants share one value, and some values
 * differ from what their name suggests, so match keys by the string rather than by the constant's
 * name.
 */
package kd.fi.er.common;

/**
 * Every member is static, so the keys are read through the class name; an instance would hold
 * nothing of its own.
 */
public class PageControlConstant {

    public static final String ID = "id"; // ID主键
    public static final String NUMBER = "number"; // 编码
    public static final String SEQ = "seq";// 序列号
    public static final String LONGNUMBER = "longnumber";
    public static final String NAME = "name";// 名称

    public static final String BILL_NO = "billno"; // 单据编号
    /**
     * TRIPTYPE and TRIP_TYPE below both hold "triptype", so code using either name reaches the
     * same key; editing only one of the two values would make them point at different keys.
     */
    public static final String TRIPTYPE = "triptype";
    public static final String APPLIER = "applier"; // 申请人
    public static final String TEL = "tel";
    public static final String TRIP_TYPE = "triptype"; // 申请单里出差的类型

    public static final String DESCRIPTION = "description";
    public static final String OVER_DESC = "overdesc"; // 申请说明，超标原因
    public static final String APPLIER_POSITION = "applierpositionstr"; // 职位
    public static final String APPLIER_PIC = "imageap_photo"; // 申请人头像
    /**
     * The value is "org", not anything spelled like dept, so code asking for the department
     * through this constant reads and writes the key named org.
     */
    public static final String DEPT = "org"; // 部门
    public static final String BILL_STATUS = "billstatus";
    public static final String NOINVOICE = "noinvoice";

    public static final String COMPANY = "company"; // 企业
    public static final String COST_DEPT = "costdept";
    public static final String COST_COMPANY = "costcompany";
    public static final String IS_LOAN = "isloan";
    public static final String CHECKLOANAMOUNT = "checkloanamount";
    public static final String REPAYMENT_DATE = "repaymentdate";
    public static final String ENTRY_REPAY_DATE = "entryrepaydate";
    public static final String LOAN_AMOUNT = "loanamount";
    public static final String FORM_ID = "formid";

    public static final String BIZ_DATE = "bizdate";  // 业务日期
    public static final String CURRENCY = "currency";
    public static final String CURRENCY_SETTING = "currencysetting";
    /**
     * Unlike CURRENCY, this value carries an "id" suffix, so the two are separate keys and cannot
     * be swapped.
     */
    public static final String ORICURRENCY = "oricurrencyid";
    public static final String EXRATE_TABLE = "exratetable";
    public static final String NOTPAYAMOUNT = "notpayamount";
    public static final String PAYAMOUNT = "payamount";
    public static final String SOURCEBILLID = "sourcebillid"; // 源单ID
    public static final String REIMBURSETIME = "reimbursetime";
    public static final String MONTH_SETTLEAMOUNT = "monthsettleamount"; // 月结已结算金额
    public static final String ISCHANGE = "ischange"; // 是否有改签

    // 申请单行分录
    public static final String TRIP_ENTRY = "tripentry"; // 行程分录
    /**
     * ENTRY holds "entryentity" while TRIP_ENTRY holds "tripentry"; these are two different keys
     * even though both sit under the same group comment.
     */
    public static final String ENTRY = "entryentity"; // 行程信息

    // 报销单行分录
    public static final String DAYCOUNT = "daycount";
    public static final String AVERAGE_AMOUNT = "averageamount";
    public static final String TAXRATE = "taxrate";
    public static final String TAXAMOUNT = "taxamount";
    public static final String TRIPSTANDARDAMOUNT = "tripstandardamount";
    public static final String HIGHTRIPSTANDARDAMOUNT = "hightripstandardamount";
    public static final String ISPASSENTRY = "ispassentry";
    public static final String CALDAYCOUNT = "caldaycount";

    public static final String NO_TAX_AMOUNT = "notaxamount";
    /**
     * The value is "price", and APPROVE_NO_TAX_AMOUNT two lines down holds "curprice", so both
     * names map to keys spelled as prices rather than as approve or tax amounts.
     */
    public static final String ORI_APPROVE_NO_TAX_AMOUNT = "price";
    public static final String APPROVE_TAX = "approvetax";
    public static final String APPROVE_NO_TAX_AMOUNT = "curprice";

    public static final String VEHICLE = "vehicle";
    public static final String VEHICLES = "vehicles";

    public static final String ORIGIN = "origin";
    public static final String ISCURRENCY = "iscurrency";
    public static final String EXCHANGERATE = "exchangerate";
    public static final String ORI_AMOUNT = "oriamount";
    public static final String AMOUNT = "amount";
    public static final String BALANCEAMOUNT = "balanceamount";
    public static final String USEDAMOUNT = "usedamount";
    public static final String MODIFIER = "modifier";
    public static final String MODIFYTIME = "modifytime";

    public static final String PLANDAYS = "plandays";
    public static final String APPROVE_AMOUNT = "approveamount"; // 批准金额(本位币)
    public static final String ENCASH_AMOUNT = "encashamount";
    public static final String ENTRYCURRENCY = "entrycurrency";
    public static final String ORI_ENTRYAMOUNT = "orientryamount";
    public static final String ENTRYAMOUNT = "entryamount";
    /**
     * STARTDATE and ENDDATE are plain keys; the city-transport dates further down use an "r"
     * prefix, such as "rstartdate", and are distinct keys.
     */
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";
    public static final String TRIPTOPLACE = "triptoplace";
    public static final String ISVACTAX = "isvactax";
    /**
     * This value has a capital M, unlike its neighbours; Java String.equals and hash-based lookups
     * are case-sensitive, so "ismulticurrency" in lower case would not match it.
     */
    public static final String ISMULTICURRENCY = "isMulticurrency";

    public static final String TRAVELERS = "travelers"; // 费用分录的出差人
    public static final String TRAVELER = "traveler";
    public static final String TRIPENTRYSTATUS = "tripentrystatus";
    public static final String ORI_ENTRY_APPAMOUNT = "orientryappamount";
    public static final String ENTRY_APPAMOUNT = "entryappamount";
    public static final String COMMENT = "comment";
    public static final String SETTLEMENT_TYPE = "settlementtype";
    public static final String ISDEFAULT = "isdefault";

    // 关联单据分录
    public static final String ORDER_FORMID = "orderformid";
    public static final String ORDERNUM = "ordernum";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String TRIP_APPAMOUNT = "tripappamount";
    public static final String TRIP_ORIAPPAMOUNT = "tripapporiamount";

    // 城市交通

    public static final String TRIPDAY = "tripday"; // 日期
    /**
     * Each R_ constant adds an "r" before the base word, so R_STARTDATE ("rstartdate") and
     * STARTDATE ("startdate") never collide, and neither do R_VEHICLE and VEHICLE.
     */
    public static final String R_STARTDATE = "rstartdate"; // 出发日期
    public static final String R_ENDDATE = "renddate"; // 到达日期
    public static final String R_VEHICLE = "rvehicle"; // 交通工具
    public static final String R_FROM = "rfrom"; // 出发地
    public static final String R_TO = "rto"; // 目的地
    public static final String R_FIRSTTO = "rfirstto"; // 第一目的地
    public static final String R_FIRSTENDDATE = "rfirstenddate";
    public static final String ROUNDTRIP = "roundtrip"; // 往返
    public static final String TRIP_AMOUNT = "tripamount"; // 行程交通原币金额
    public static final String TRIP_EXCHANGERATE = "tripexchangerate";
    public static final String TRIP_CONVERTMODE = "tripconvertmode";
    public static final String TRIP_EXCHANGERATEPREC = "tripexchangerateprec";
    public static final String TRIP_ORIAMOUNT = "triporiamount";
    public static final String TRIP_ENTRYAREA = "tripentryarea";
    public static final String TRIP_CURRENCY = "tripcurrency";
    public static final String HAPPEN_DATE = "happendate";

    public static final String ACCOUNT_ENTRY = "accountentry";
    public static final String PAY_MODE = "paymode";
    public static final String PAYER = "payer"; // 付款单位
    public static final String PAYERNAME = "payername";
    public static final String OUT_PAYER = "outpayer";
    public static final String PAYER_ACCOUNT_NAME = "payeraccountname";
    public static final String IS_EMPLOYEE = "isemployee";
    public static final String PAYER_ACCOUNT = "payeraccount";
    /**
     * The digits make these three account keys distinct: "payeraccount", "payeraccount01" and
     * "payeraccount02".
     */
    public static final String PAYER_ACCOUNT01 = "payeraccount01";
    public static final String PAYER_ACCOUNT02 = "payeraccount02";
    public static final String ACCOUNT_CURRENCY = "accountcurrency";
    public static final String ORI_RECEIVE_AMOUNT = "orireceiveamount";
    public static final String RECEIVE_AMOUNT = "receiveamount";
    public static final String ACC_EXCHANGERATE = "accexchangerate";
    /**
     * ACC_ISDEFAULT holds the same "isdefault" as ISDEFAULT above, so both names resolve to one
     * key.
     */
    public static final String ACC_ISDEFAULT = "isdefault";
    public static final String ACC_PAYERBANK = "payerbank";
    public static final String ACC_PAYERBANKLOGO = "banklogo";
    public static final String ACC_PAYERBANKBACKGROUND = "backgroundimg";
    public static final String ACC_SOURCEENTRYID = "accsourceentryid";
    /**
     * In each ORI_ pair here the value starts with "ori", for example "oriaccbalamount" against
     * "accbalamount"; the pairs follow the same pattern as ORI_AMOUNT and AMOUNT.
     */
    public static final String ORI_ACC_BALANCEAMOUNT = "oriaccbalamount";
    public static final String ACC_BALANCEAMOUNT = "accbalamount";
    public static final String ORI_ACC_LOANAMOUNT = "oriaccloanamount";
    public static final String ACC_LOANAMOUNT = "accloanamount";
    public static final String LAST_ACC_LOANAMOUNT = "lastaccloanamount";
    public static final String ACC_REIMAMOUNT = "accreimamount";
    /**
     * The value drops the "acc" prefix that the constant's name carries and is "srcloanbalamount".
     */
    public static final String ACC_SRC_LOANBALAMOUNT = "srcloanbalamount";
    public static final String ORI_ACCAPPAMOUNT = "oriaccappamount";
    public static final String ACCAPPAMOUNT = "accappamount";
    
    public static final String ACCOUNTTYPE = "accounttype";
    public static final String STATUS = "status";
    public static final String CREATOR = "creator";
    public static final String AUDITOR = "auditor";
    public static final String CREATE_ORG = "createorg";
    public static final String PAYER_DEPT_ID = "payerdeptid";
    public static final String PAYER_COMP_ID = "payercompid";

    public static final String CREATE_TIME = "createtime";
    public static final String CONTROL_METHOD = "controlmethod";

    public static final String ISCONTROL = "iscontrol";
    public static final String NORMALSORT = "normalsort";
    public static final String BILLTYPE_ENTRY = "billtypeentry";
    public static final String BILLTYPE = "billtype";
    public static final String EXPENSEITEM = "expenseitem";
    public static final String TRIPEXPENSEITEM = "tripexpenseitem";

    public static final String OK_BTN = "okbtn";
    public static final String BAR_SAVE = "bar_save";
    public static final String ADDRESS = "address";
    public static final String ACCOUNT = "account";
    public static final String TAXPAYERID = "taxpayerid";
    public static final String OPENBANK = "openbank";
    public static final String STAFF = "staff"; // 员工
    public static final String COMPANYNAME = "companyname";
    public static final String PIC = "pic"; // Image

    public static final String EXPENSEITEMICON = "expenseitemicon";
    public static final String ISRELATEDVEHICLE = "isrelatedvehicle";
    public static final String ATTRIBUTE = "attribute";
    public static final String PRIORITY = "priority";

    public static final String BASEENTRY = "baseentry"; // 租车基础信息，服务车辆供应商，联系方式， 城市， 交通工具
    public static final String APPLY_ORG = "applyorg";
    /**
     * The value ends in "ap", as APPLIER_PIC's "imageap_photo" does, rather than matching the
     * constant's name.
     */
    public static final String BILL_LIST = "billlistap";

    public static final String ENTRYENTITY_MY = "entryentity_my";
    public static final String ENTRYENTITY1 = "entryentity1";
    public static final String ENABLE = "enable";
    public static final String YEARSCORE = "yearscore";
    public static final String RANK = "rank";
    public static final String PRAISECOUNT = "praisecount";
    public static final String ORDERENTRY = "orderentry";
    public static final String IS_RECONCILIATION = "isreconciliation"; // 是否已对账
    public static final String IS_EXISTMONTHLY = "isexistmonthly"; // 是否已生成月结单
    public static final String PROVIDER = "provider"; // 供应商

    // 冲销申请单引入借款字段
    public static final String LOAN_CLEARENTRY = "clearloanentry";
    public static final String LOAN_BIZDATE = "loanbizdate";
    public static final String LOAN_BILLNO = "loanbillno";
    public static final String LOAN_DESCRIPTION = "loandescription";
    public static final String LOAN_CURRENCY = "loancurrency";
    public static final String LOAN_EXCHANGERATE = "loanexchangerate";
    public static final String LOAN_ORI_BALANCE_AMOUNT = "loanoribalanceamount";
    public static final String LOAN_ACC_BALANCE_AMOUNT = "loanaccbalanceamount";
    public static final String LOAN_CLEARORIAMOUNT = "loanclearoriamount";
    public static final String LOAN_CLEARAMOUNT = "loanclearamount";
    /**
     * The SNAP_ constants prefix "snap" to the loan-clear amount keys, so "snaploanclearoriamount"
     * and "loanclearoriamount" are separate keys.
     */
    public static final String SNAP_LOAN_CLEARORIAMOUNT = "snaploanclearoriamount";
    public static final String SNAP_LOAN_CLEARAMOUNT = "snaploanclearamount";
    /**
     * LOAN_ENTRYID holds "reqaccountentryid", a value with no "loan" in it.
     */
    public static final String LOAN_ENTRYID = "reqaccountentryid";
    public static final String LOAN_CHECKTYPE = "loanchecktype";

    public static final String HEADLOANCURRENCY = "headloancurrency";
    public static final String FROMCITY = "fromcity";
    public static final String TOCITY = "tocity";
    public static final String CHECKINDATE = "checkindate";
    public static final String CHECKOUTDATE = "checkoutdate";

    public static final String IMAGE_NO = "imageno";
    public static final String EXPCOMMITCOMNUM = "expcommitcomnum";
    public static final String EXPCOMMITDEPNUM = "expcommitdepnum";

    public static final String ISAPPROVE = "isapprove";
    public static final String ISREIMBURSE = "isreimburse";

    /**
     * This constant's name is in lower case, unlike every other one in the class, and its value
     * "expenseentryentity" is longer than the name.
     */
    public static final String expenseentry = "expenseentryentity"; // 汇总行分录
    public static final String ISBALANCE = "isbalance"; // 是否已结算

    public static final String INVOICESTATUS = "invoicestatus";

    /**
     * The modifier order final static is equivalent in Java to static final, so this is a
     * compile-time constant like the rest.
     */
    public final static String ORDERISAPPROVE = "orderisapprove";
    public static final String OFFSET = "offset";

    public static final String TAX_CLASSCODE = "taxclasscode";
    /**
     * INVOICE_LINK and INVOICE_CODE_ENTRY below both hold "invoicelink", so either name reaches
     * the same key.
     */
    public static final String INVOICE_LINK = "invoicelink";
    public static final String TAX_CLASSCODE_SIMPLENAME = "taxclasscodesimplename";

    public static final String INVOICE_CODE_ENTRY = "invoicelink";
    public static final String INVOICE_NO_ENTRY = "invoiceno_entry";
    /**
     * INVOICE_NO ("invoiceno") and INVOICE_NO_ENTRY ("invoiceno_entry") are different keys.
     */
    public static final String INVOICE_NO = "invoiceno";
    public static final String ISTOPUBLIC = "istopublic";
    public static final String ISPERSONPAY = "ispersonpay";
    public static final String CREDITLEVEL = "creditlevel"; // 信用等级

    /**
     * These two values use camelCase, "baseCurrencyID" and "exchangeRateTableID", so any
     * comparison has to keep that exact casing.
     */
    public final static String BASECURRENCYID = "baseCurrencyID";
    public final static String EXCHANGERATETABLEID = "exchangeRateTableID";

    public static final String ISNEWRULE = "isnewrule";

    // 舱位申请
    public static final String EXPENSESEATGRADE = "expenseseatgrade"; // 消费舱等
    public static final String TRIPPARTNERACCSTDTYPE = "trippartneraccstdtype"; // 出差人员费用标准类型

    // 成本中心
    public static final String COST_CENTER = "std_costcenter";
    public static final String ENTRY_COST_CENTER = "std_entrycostcenter";
    /**
     * The value begins with "sdstd_" while the two lines above begin with "std_"; the prefix is
     * part of the key, so it must be matched as written.
     */
    public static final String SUBENTRY_COST_CENTER = "sdstd_entrycostcenter";
}
