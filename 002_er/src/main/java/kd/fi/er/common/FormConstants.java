/*
 * Holds the string identifiers of forms, entities and a few dialog keys used across the expense
 * code, all as public static final fields on a class that cannot be instantiated. Because each
 * field is a compile-time String constant, Java copies its value into every class that reads it,
 * so a changed value reaches those classes only after they are recompiled. Some values are held by
 * two fields, and many equal the entity ids in EntityTypeEnum, so an id comparison gives the same
 * result through either field.
 */
package kd.fi.er.common;

/**
 * 业务单据
 */
@SuppressWarnings("all")
public class FormConstants {

    /**
     * 差旅报销单 表单ID
     */
    public static final String TRIP_REIMBURSE = "er_tripreimbursebill";
    /**
     * Differs from TRIP_REIMBURSE only by the "_ssc" suffix, so an equals check against
     * TRIP_REIMBURSE does not match this form.
     */
    public static final String TRIP_REIMBURSE_SSC = "er_tripreimbursebill_ssc";
    /**
     * Identifier of the expense item selection form; it is not one of the bill ids in
     * EntityTypeEnum.
     */
    public static final String CHOOSE_EXPENSEITEM = "er_chooseexpenseitem";
    /**
     * 日常借款单 表单ID
     */
    public static final String LOAN = "er_loanbill";
    /**
     * 日常申请单 表单ID
     */
    public static final String REQ = "er_reqbill";
    /**
     * 日常报销单 表单ID
     */
    public static final String REIMBURSE = "er_reimbursebill";
    /**
     * 差旅申请单 表单ID
     */
    public static final String TRIP_REQ = "er_tripreqbill";

    /**
     * 员工预借款 表单id
     */
    public static final String DAILY_LOAN = "er_dailyloanbill";

    /**
     * 员工报销 表单id
     */
    public static final String DAILY_REIMBURSE = "er_dailyreimbursebill";
    /**
     * This value is not DAILY_REIMBURSE with "_ssc" appended: the base part reads
     * "er_dailyreimbursebil". Appending "_ssc" to DAILY_REIMBURSE therefore does not produce it,
     * and callers need to use this field directly.
     */
    public static final String DAILY_REIMBURSE_SSC = "er_dailyreimbursebil_ssc";

    /**
     * 对公报销 表单id
     */
    public static final String PUBLIC_REIMBURSE = "er_publicreimbursebill";
    /**
     * Holds the same string as ER_PUBLICREIMBURSE_SSC further down. Like the daily variant, it is
     * not PUBLIC_REIMBURSE followed by "_ssc".
     */
    public static final String PUBLIC_REIMBURSE_SSC = "er_publicreimburse_ssc";

    /**
     * Entry edit form for the trip reimbursement grid. The value has no relation to the
     * "er_tripreimbill_grid" entity id in EntityTypeEnum.
     */
    public static final String TRIP_REIMBURSE_GRID_MOB_EDIT = "er_tripitem_edit_mb";

    /**
     * Distinct from TRIP_REQ, so an equals check against the trip request bill id does not match
     * it.
     */
    public static final String TRIP_REQ_ADD = "er_tripreqadd";

    /**
     * 还款单表单id
     */
    public static final String REPAYMENT = "er_repaymentbill";

    /**
     * 报销人变更 表单 id
     */
    public static final String CHANGE_APPLIER = "er_changeapplier";


    /**
     * 差旅申请与报销关联单设置
     */
    public static final String TRIP_ENTRY_EDIT = "er_tripentryedit";
    /**
     * 日常费用申请单费用项目分录
     */
    public static final String EXPENSEITEM = "er_expenseitemedit";

    /**
     * Separate from EXPENSEITEM ("er_expenseitemedit"); the two are different forms.
     */
    public static final String TRIPEXPENSEITEM = "er_tripexpenseitem";

    /**
     * Together with the next field, this forms a pair that differs only in the "bill" or "dept"
     * part of the value.
     */
    public static final String EXPENSEITEM_BILL_EDIT = "er_expenseitembill_edit";
    public static final String EXPENSEITEM_DEPT_EDIT = "er_expenseitemdept_edit";

    /**
     * Its value is "er_payeer", so a search for the field name PAYEE does not find the string
     * itself.
     */
    public static final String PAYEE = "er_payeer";

    public static final String TRIP_TYPE = "er_triptype";

    public static final String TRIP_AREA = "er_triparea";

    /**
     * The value says "reimbursestd", not the field name's spelling, so a text search for the value
     * finds it under "er_reimbursestdedit".
     */
    public final static String REIBURSE_STANDARD = "er_reimbursestdedit";

    public static final String MAKINGOUT_INVOICE = "er_makingoutinvoice";

    public static final String CITY_PICTURE = "er_citypicture";

    public static final String TRIPREIMBURSE_SUCCESS = "er_tripreimsuccess_mb";

    public static final String TRIP_STANDARD_SCHEME = "er_tripstandardscheme";

    public static final String TRIP_STANDARD = "er_tripstandard";

    /**
     * The value keeps the "er_" prefix that the field name also carries, unlike most fields here,
     * whose names drop it.
     */
    public static final String ER_SEATGRADESTD = "er_seatgradestd";

    public static final String TRIPREQ_SECTION_MOB = "er_tripreqsection_mb";

    public static final String TRIPREQ_SUCC_MOB = "er_triprequestsucc_mob";

    public static final String TRIPREIM_APPLIER_MOB = "er_tripreimappilerinfo";

    public static final String LOAN_REPAYMENT_RPT = "er_loanrepaymentrpt";

    public static final String REIMBURSE_REPAYMENT_RPT = "er_reimpaymentrpt";

    public static final String ER_VIEW = "er_view";

    /**
     * 天气类型表单
     */
    public static final String WEATHER_TYPE = "er_weathertype";

    // 外部账套(基础业务单据)
    public final static String EXTERNAL_SYSTEM = "er_externalsystem";

    // 商旅
    public final static String ER_BUSINESSTRIP = "er_businesstrip";

    // 币种设置
    @Deprecated
    public static final String CURRENCY_SETTING = "er_currencysetting";

    // 付款申请单
    public final static String CHECKINGPAYBILL = "er_checkingpaybill";

    // 币种设置基础信息维护表单
    @Deprecated
    public static final String CURRENCY_INFO = "er_currencyinfo";

    /**
     * 内置基础业务单据
     */
    // 用户
    public static final String USER = "bos_user";

    // 组织视图
    public static final String ORG_VIEW = "bos_orgviewdata";

    // 行政区域
    public static final String ADMIN_DIVISION = "bd_admindivision";

    // 币别
    public static final String CURRENCY = "bd_currency";

    // 组织
    public static final String ORG = "bos_org";

    // 结算方式
    public static final String SETTLEMENT_TYPE = "bd_settlementtype";

    // 供应商结算操作的支付单
    public final static String PAYMENT = "pay_payment";

    /**
     * 移动端费用明细列表单据
     */
    public final static String ER_TRIPREIMEXPENSEITEM_M = "er_tripreimexpenseitem_m";
    /**
     * 移动表单,我的项目
     */
    public static final String ER_TRIPREIMCONSUMER_MB = "er_tripreimconsumer_mb";

    // 移动端个人中心V2、积分id
    public final static String ER_MYVIEWPAGE_M = "er_myviewpage_m";

    /**
     * The value ends in "_m" even though the field name ends in "_MOB".
     */
    public final static String ER_INTEGRALBOARD_MOB = "er_integralboard_m";

    public final static String ER_INTEGRALRECORD = "er_integralrecord";

    public final static String ER_PRAISERECORD = "er_praiserecord";

    //业务基础表
    public final static String ER_BIZ_INFO = "er_biz_info";

    /**
     * Its value is ER_BIZ_INFO's value with "_plugin" appended, yet it is declared as a separate
     * literal.
     */
    public final static String ER_BIZ_PLUGIN_INFO = "er_biz_info_plugin";

    public final static String ER_TRIPSYNC_DATAMAPPING = "er_tripsync_datamapping";
    /**
     * 订单基础单据
     */
    public final static String ER_ALLORDERBILL = "er_allorderbill";

    /**
     * 消费基础单据
     */
    public final static String ER_ALLCHECKINGBILL = "er_allcheckingbill";

    /**
     * 机票订单
     */
    public final static String ER_PLANEBILL = "er_planebill";

    /**
     * 酒店订单
     */
    public final static String ER_HOTELBILL = "er_hotelbill";

    /**
     * 用车订单
     */
    public final static String ER_VEHICLEBILL = "er_vehiclebill";

    /**
     * 用餐订单
     */
    public final static String ER_MEALBILL = "er_mealbill";

    /**
     * 用餐消费
     */
    public final static String ER_MEALCHECKINGBILL = "er_mealcheckingbill";

    /**
     * 火车订单
     */
    public final static String ER_TRAINBILL = "er_trainbill";

    /**
     * Has no relation by value to ER_CHECKINGBILL or the per-category checking bill ids below.
     */
    public final static String ER_UNCHECKINGRECORD = "er_uncheckingrecord";

    /**
     * 住宿消费
     */
    public final static String ER_HOTELCHECKINGBILL = "er_hotelcheckingbill";

    /**
     * 机票消费
     */
    public final static String ER_PLANECHECKINGBILL = "er_planecheckingbill";

    /**
     * 用车消费
     */
    public final static String ER_VEHICLECHECKINGBILL = "er_vehiclecheckingbill";
    /**
     * 火车消费
     */
    public final static String ER_TRAINCHECKINGBILL = "er_traincheckingbill";

    /**
     * Generic checking bill id, distinct from ER_ALLCHECKINGBILL ("er_allcheckingbill").
     */
    public final static String ER_CHECKINGBILL = "er_checkingbill";

    public final static String ER_GETCHECKINGBILL = "er_getcheckingbill";

    public final static String ER_INVOICEORDERBILL = "er_invoiceorderbill";

    public final static String ER_CHECKINGSETTING = "er_checkingsetting";

    public final static String ER_TRIPTIPLIST = "er_triptiplist";

    public final static String ER_TRIPTIPSPAGE = "er_triptipspage";

    public final static String ER_VIEWORDER = "er_vieworder";

    public final static String ER_UNCONFIRMBILLINFO = "er_unconfirmbillinfo";

    public final static String ER_TRIPSETTINGDATA = "er_tripsettingdata";

    public final static String ER_ENTRUSTREIMBURSE = "er_entrustreimburse";

    public final static String ER_TRIPWEATHERCITY = "er_tripweathercity";

    public final static String ER_TRIPWEATHER = "er_tripweather";

    public final static String ER_PERSONALYEARENDREPORT = "er_personalyearendreport";

    /**
     * The value "er_trip_approve_pc" does not follow the field name, so lookups by field name and
     * by value point to different text.
     */
    public final static String ER_BILLAPPROVEINFO = "er_trip_approve_pc";

    public final static String ER_TIMELINE = "er_timeline";

    public final static String ER_TRIP = "er_trip";

    public final static String ER_TRIP_REPORT = "er_trip_report";

    public final static String ER_BOOKWHITELIST = "er_bookwhitelist";

    /**
     * 商务白名单
     */
    public final static String ER_BUSINESSWHITELIST = "er_businesswhitelist";

    /**
     * Form id used for employee loan and repayment queries, separate from LOAN_REPAYMENT_RPT.
     */
    public final static String ER_EMPLOYEE_LOAN_REPAY_FI = "er_employee_loan_repay_fi";

    public final static String ER_REIMBURSEDETAIL_MOB = "er_reimbursedetail_mb";

    /**
     * Holds the same string as ER_STDCONFIG, so the two fields can be used in place of each other.
     */
    public static final String ER_CONFIG = "er_stdconfig";

    public final static String ER_EXCEPTIONINFO = "er_exceptioninfo";

    public final static String ER_BOOKCHOOSE = "er_bookchoose";

    public final static String ER_TRIPSECTION = "er_tripsection";

    /**
     * 顾问版员工日常费用报销单
     */
    public final static String ER_DAILYREIMBURSEBILL = "er_dailyreimbursebill";

    /**
     * 报销控额管控
     */
    public final static String ER_REIMBURSEAMOUNT = "er_reimburseamount";

    /**
     * 公司员工额度查询
     */
    public final static String ER_EMPLOYEE_AMT_QUERY_MOB = "er_employee_amt_query_mb";

    /**
     *双字段控制，公司员工报销金额
     */
    public final static  String ER_EMPLOYEE_AMOUNT_QUERY = "er_employee_amount_query";

    /**
     * 双字段控制，部门报销金额和借账余额
     */
    public final static String ER_EMPLOYEE_DEPT_QUERY = "er_employee_dept_query";
    /**
     * 双字段控制，单据有效周期
     */
    public final static String ER_DEPT_REIMCTL ="er_dept_reimctl";

    /**
     *双字段控制，日常费用明细
     */
    public final static String ER_REIMBURSE_EXPENSE_MOB = "er_reimburse_expense_mb";
    /**
     * 对公报销
     */
    public final static String ER_PUBLICREIMBURSEBILL = "er_publicreimbursebill";
    public final static String ER_PUBLICREIMBURSE_SSC = "er_publicreimburse_ssc";

    /**
     * 对公报销账号选择
     */
    public final static String ER_PUBLIC_ACCTSELECT_MOB = "er_public_acctselect_mb";

    /**
     * 对公报销付款方选择
     */
    public final static String ER_PUBLIC_PAYERSELECT_MOB = "er_public_payerselect_mb";

    /**
     * 对公报销费用明细
     */
    public final static String ER_PUB_REIM_EXPENSE_MOB = "er_pub_reim_expense_mb";

    /**
     * The value has no "er_" prefix, unlike the field name.
     */
    public final static String ER_HELLO_DB = "hello_db";

    /**
     * The value adds "private_" after the "er_" prefix, which the field name does not contain.
     */
    public final static String ER_KSQL_NAVICAT = "er_private_ksql_navicat";

    public final static String ER_INVOICEINFO_QUERY = "er_invoiceinfo_query";

    public final static String ER_CORP_ACCOUNTSETTING = "er_corpaccountsetting";

    public final static String ER_CORP_USERSUBACCOUNT = "er_corpusersubaccount";

    public final static String ER_CITY = "er_city";

    // 用车管控
    public final static String ER_TRIP_CARREGULATION = "er_trip_carregulation";

    /**
     * Together with CAS_AGENTPAYBILL, these ids carry a "cas_" prefix rather than "er_", as do
     * PAYMENT ("pay_payment"), PMCT_OUTCONTRACT, PMBS_CONTRACTPAYITEM and SCM_PUR_INVOICE_BILL
     * ("pur_invoice").
     */
    public final static String CAS_PAYBILL = "cas_paybill";

    public final static String CAS_AGENTPAYBILL = "cas_agentpaybill";

    public final static String ER_APPLIER_SELECT_MB = "er_applier_select_mb";

    /**
     * Duplicates ER_CONFIG's value "er_stdconfig".
     */
    public final static String ER_STDCONFIG = "er_stdconfig";

    /**
     * This push selection form pairs with the pull selection form on the next line; the two differ
     * only by "push"/"pull".
     */
    public final static String ER_TRIPSYNC_PUSHSEL = "er_tripsync_pushsel";

    public final static String ER_TRIPSYNC_PULLSEL = "er_tripsync_pullsel";

    /**
     * 对公申请管控单
     */
    public final static String ER_APPLYPROJECTBILL = "er_applyprojectbill";

    /**
     * 合同表单标识
     */
    public final static String PMCT_OUTCONTRACT = "pmct_outcontract";

    /**
     * 调整立项
     */
    public final static String ER_CHANGEPROJECTBILL = "er_changeprojectbill";

    /**
     * 对公预付单
     */
    public final static String ER_PREPAYBILL = "er_prepaybill";

    /**
     * 对公预提单
     */
    public final static String ER_WITHHOLDINGBILL = "er_withholdingbill";

    /**
     * 差旅记录单
     */
    public final static String ER_TRIP_RECORDBILL = "er_trip_recordbill";

    /**
     * 费用记录单
     */
    public final static String ER_EXPENSE_RECORDBILL = "er_expense_recordbill";

    /**
     * 费用支付单
     */
    public final static String ER_APPLYPAYBILL = "er_applypaybill";

    /**
     * 报销确认单
     */
    public final static String ER_REIMCTLAPPLYBILL = "er_reimctlapplybill";

    /**
     * 报销分摊通用流程
     */
    public final static String ER_EXPENSESHAREBILL = "er_expensesharebill";

    /**
     * 车辆预申请单
     */
    public final static String ER_DAILYVEHICLEBILL = "er_dailyvehiclebill";

    /**
     * 日常费用申请单
     */
    public final static String ER_DAILYAPPLYBILL = "er_dailyapplybill";

    /**
     * 项目支出预算申请单
     */
    public final static String ER_COSTESTIMATEBILL = "er_costestimatebill";

    /**
     * 项目支出预算变更单
     */
    public final static String ER_COSTESTIMATECHGBILL = "er_costestimatechgbill";

    /**
     * 拨款计划
     */
    public final static String PMBS_CONTRACTPAYITEM = "pmbs_contractpayitem";

    /**
     * 对公报销转资产
     */
    public final static String ER_PUBLICREIMASSETBILL = "er_publicreimassetbill";

    /**
     *  合同申请单
     */
    public static final String ER_CONTRACTBILL = "er_contractbill";

    /**
     * The value follows the same "er_costestimate…" pattern as ER_COSTESTIMATEBILL and
     * ER_COSTESTIMATECHGBILL but names a separate form.
     */
    public final static String ER_COSTESTIMATEASSETBILL = "er_costestimateassetbill";

    /**
     * The quick reimbursement form and its configuration form on the next line are separate ids.
     */
    public final static String ER_QUICKREIMMOB = "er_quickreimmob";

    public final static String ER_QUICKREIMBURSECONFIG = "er_quickreimburseconfig";

    public final static String ER_INVOICEPGINFO = "er_invoicepginfo";

    /**
     * Differs from UNAUDIT_MSG only by the "er_" prefix, so the two are separate keys.
     */
    public final static String ER_UNAUDITMSG = "er_unauditmsg";

    /**
     * Same text as ER_UNAUDITMSG without the "er_" prefix.
     */
    public final static String UNAUDIT_MSG = "unauditmsg";

    /**
     * This field and the next three hold short keys rather than form ids: an operation key, a
     * message key and the ok and cancel button keys.
     */
    public final static String OP_KEY = "OP";
    public final static String MSG = "msg";
    public final static String BTN_OK = "btnok";
    public final static String BTN_CANCEL = "btncancel";

    /**
     * Carriage return followed by line feed (two characters), for joining message lines.
     */
    public final static String ENTER = "\r\n";

    /**
     * A single space character, used as a separator string.
     */
    public final static String SPACE = " ";

    public final static String ER_CHECKING_EXP_LIST = "er_checking_exp_list";

    /**
     * Vehicle setting form for trips, separate from ER_TRIP_CARREGULATION.
     */
    public final static String ER_TRIP_VEHICLE_SETTING = "er_trip_vehicle_setting";

    /**
     * 单据与往来单位关联单
     */
    public final static String ER_STAKEHOLDERSRELATEBILL = "er_stakeholdersrelatebill";

    /**
     * Equals the entity id of EntityTypeEnum.STAKEHOLDERCHANGEBILL.
     */
    public final static String ER_STAKEHOLDERCHANGE_BILL = "er_stakeholderchangebill";

    /**
     * 往来单位与单据关联基础数据
     **/
    public final static String ER_STAKEHOLDERSRELATED = "er_stakeholderbillrelated";

    /**
     * 其他参数来源标识
     */
    public final static String ER_TRIPSYNC_LOG_SIGN = "er_tripsync_log";

    /**
     * 用餐申请单（非单据体后续单据中的用餐信息）
     */
    public final static String ER_MEAL_APPLICATION_BILL = "er_mealapplication_bill";

    /**
     * 账户变更单
     */
    public final static String ER_ACCOUNTCHANGEBILL = "er_accountchangebill";

    /**
     * 采购发票
     */
    public final static String SCM_PUR_INVOICE_BILL = "pur_invoice";

    /**
     * 差旅外部系统字段映射
     */
    public final static String ER_TRIP_FIELDMAPPING = "er_trip_fieldmapping";

    /**
     * 差旅外部系统用户配置
     */
    public final static String ER_TRIP_USER_GRANT = "er_trip_usergrant";

    /**
     * 单据设置
     */
    public final static String ER_BILL_SETTING = "er_bill_setting";

    /**
     * 差旅应用枚举表 横向
     */
    public final static String ER_TRIP_ENUM = "er_trip_enum";

    /**
     * Private, so the class serves only as a holder of constants and no instance can be created
     * outside it.
     */
    private FormConstants() {}
}
