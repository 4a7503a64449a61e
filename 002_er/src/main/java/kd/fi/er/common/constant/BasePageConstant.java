/*
 * Central string keys for fields, bill forms, mobile card areas and attachment controls shared by
 * the expense bill pages, plus two int precision values. Every member is a compile-time constant
 * with no logic, so matching depends on the exact string. Several names differ from their values,
 * so trace uses by value rather than by name.
 */
package kd.fi.er.common.constant;

public class BasePageConstant {

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String SEQ = "seq";
    public static final String LONGNUMBER = "longnumber";
    public static final String NAME = "name";
    public static final String BILL_NO = "billno"; //单据编号
    public static final String APPLIER = "applier"; //申请人
    public static final String TEL = "tel"; //电话
    public static final String DESCRIPTION = "description"; //摘要
    public static final String APPLIER_POSITION = "applierposition"; //申请人职位
    public static final String APPLIER_POSITION_TEXT = "applierpositionstr"; //申请人职位文本
    /**
     * The application department is stored under the key "org", not "dept", so code that reads or
     * sets the department uses this value; ErContractBillConstant.Org holds the same string.
     */
    public static final String DEPT = "org"; //申请部门
    public static final String BILL_STATUS = "billstatus"; //单据状态
    public static final String COMPANY = "company"; //申请人公司
    public static final String COST_DEPT = "costdept"; //申请人承担部门
    public static final String COST_COMPANY = "costcompany";//申请人承担公司
    /**
     * These are the per-row counterparts of COST_DEPT and COST_COMPANY, with the same meaning but
     * under distinct keys prefixed with "entry", so header and row values are addressed
     * separately.
     */
    public static final String ENTRY_COST_DEPT = "entrycostdept"; //申请人承担部门
    public static final String ENTRY_COST_COMPANY = "entrycostcompany"; // 申请人承担公司
    public static final String FORM_ID = "formid"; // 标准单据类型
    public static final String BIZ_DATE = "bizdate"; // 业务日期
    public static final String CURRENCY = "currency"; // 本位币
    public static final String CURRENCY_SETTING = "currencysetting"; //币别设置
    /**
     * The value is "oricurrencyid", not "oricurrency", so lookups must use the full string.
     */
    public static final String ORICURRENCY = "oricurrencyid"; // 原币币别
    public static final String EXRATE_TABLE = "exratetable";
    public static final String SOURCEBILLID = "sourcebillid"; //源单编号

    public static final String ISCURRENCY = "iscurrency"; //启用多币别
    public static final String CREATOR = "creator";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFIER = "modifier";
    public static final String MODIFY_TIME = "modifytime";

    public static final String TBLNEW = "tblnew";

    /**
     * The mblock_ values name card areas on the mobile pages, per their notes. The loan key ends
     * in "loan" but the repayment key ends in "repay", not "repayment".
     */
    public static final String MBLOCK_LOAN = "mblock_loan"; //借款卡片区
    public static final String MBLOCK_REPAYMENT = "mblock_repay"; //还款卡片区
    public static final String MBLOCK_REIMBURSE = "mblock_reimburse"; //报销卡片区
    public static final String MCOST_REQUEST = "mcostrequest";
    public static final String AMT_QUERY = "amt_query"; //差旅借款金额查询插件
    public static final String MSCAN_INVOICE = "mscaninvoice"; //行程发票卡片
    public static final String MSCAN_QUICK_REIM = "mscanquickreim"; //快速报销发票卡片
    public static final String MSCAN_INVOICE_COSMIC = "mscaninvoice_cosmic"; //整合区行程发票卡片
    public static final String FLOATBUTTONAP_NEW = "floatbuttonap_new";  //手机报销单新增按钮
    public static final String ER_ADDNEW_DIALOG_DAILY = "er_addnew_dialog_daily";//日常费用新增弹框
    public static final String ER_DAILY_REIMBURSE_BILL = "er_dailyreimbursebill"; //日常报销单
    public static final String ER_REIMBURSEBILL_MOBLIST = "er_reimbursebill_moblist"; //日常报销单列表
    public static final String ER_DAILY_LOAN_BILL = "er_dailyloanbill"; //对私日常借款单
    public static final String ER_DLBILL_MOBTEMPLATE = "er_dlbill_mobtemplate"; //日常借款单手机模板
    public static final String ER_DAILYAPPLYBILL = "er_dailyapplybill"; // 申请单
    public static final String ER_DAPPLYBILL_MOBTEMPLATE = "er_dapplybill_mobtemplate"; // 申请单移动模板
    public static final String ER_REPAYMENT = "er_repaymentbill"; // 日常还款单

    public static final String ATTACHMENT_COUNT = "attachmentcount"; // 附件数单据体上的
    public static final String ATTACHMENT_PANEL = "attachmentpanel"; // 附件面板上的
    public static final String ATTACHMENT_PANEL_VEHICLE = "attachmentpanelap"; // 移动表单附件面板

    /**
     * Unlike the string keys above, this and TAX_RATE are int values: 2 for the general precision,
     * kept only for compatibility as its note says, and 4 for the tax-rate precision.
     */
    @Deprecated //精度兼容
    public static final int PRECISION = 2;
    public static final int TAX_RATE = 4; // 税率精度

    public static final String COST_ORG_MODE = "costorgusemode";
    /**
     * This has the same "std_costcenter" value as ErContractBillConstant.Std_costcenter, so both
     * constants address one field.
     */
    public static final String COST_CENTER = "std_costcenter"; //承担成本中心
}
