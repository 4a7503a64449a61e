package kd.fi.er.business.invoicecloud.kingdee;

/**
 * @Description: 金蝶填充页的常量
 */
public class Constants {

    /**------------------------------------------------------发票云控件---------------------------------------------------**/
    /**
     * 发票录入界面 发票录入标签控件
     */
    public static final String CTRL_INVOICE_ENTRY_CONTAINER = "invoice_entry_container";

    /**
     * 发票录入界面 发票列表中的"选择发票"按钮
     */
    public static final String CTRL_SELECTINVOICE = "selectinvoice";

    /**
     * 在发票云填充页未合并发票时，费用明细录票页面中，"校验发票"按钮（校验查验结果）的控件key
     */
    public static final String HEAD_IMPORT_INVOICE_NO_MERGE = "selectinvoicenomerge";
    /**
     * 在发票云填充页未合并发票时，费用明细录票页面中，"校验发票查验"按钮（校验发票的合法性）的控件key
     */
    public static final String HEAD_IMPORT_INVOICE_SPECIAL = "selectinvoicenomerge1";


    /**
     * 发票录入界面 发票列表中的"查看发票"按钮
     */
    public static final String CTRL_VIEWINVOICE = "viewinvoice";

    /**
     * 发票录入界面，发票列表中发票代码的hyperLinkAp的控件key
     */
    public static final String CTRL_INVOICE_LINK = "invoicelink";

    /**
     * 发票录入界面，发票列表中发票税收分类编码简称的控件key
     */
    public static final String CTRL_TAX_CLASSCODE_SIMPLENAME = "taxclasscodesimplename";

    /**
     * 移动端发票录入界面 发票列表中发票代码的hyperLinkAp的控件key
     */
    public static final String CTRL_INVOICE_LINK_M = "invoicelink";

    /**
     * 点击发票代码所绑定的事件
     */
    public static final String ACTION_CLICK_KEY = "clickkey";

    /**
     * 发票云填充界面，HTML控件的key
     */
    public static final String CTRL_HTML_KEY = "htmlap";

    /**
     * 发票查询页面,"新增发票"按钮
     */
    public static final String CTRL_BTN_ADD_INVOICE = "btn_add_invoice";
    /**
     * 发票云填充界面，补充发票常量
     */
    public static final String CTRL_SUPPLEINVOICE = "suppleinvoicelabel";

    /**
     * 填充界面无需与费用明细自动关联的发票流水号
     */
    public static final String NO_AUTOMAP_INVOICE = "no_automap_invoice";

    /**
     * 费用明细发票分录的发票流水号的key
     */
    public static final String FIELD_SERIAL_NO_ENTRY = "serialno_entry";

    /**
     * 发票流水号，记录发票代码拼接发票号码的值，用于配置提示是否修改
     */
    public static final String FIELD_INVOICE_CODE_ENTRY = "invoicelink";

    /**
     * 发票流水号，记录发票号码的值，用于配置提示是否修改
     */
    public static final String FIELD_INVOICE_NO_ENTRY = "invoiceno_entry";

    /**
     * 费用明细发票分录隐藏的关键流水号
     */
    public static final String FIELD_KEY_SERIAL_NO = "keyserialno";

    /**
     * 填充界面隐藏的发票流水号, 填充界面中是以,分隔的多张发票
     */
    public static final String FIELD_SERIAL_MERGE = "serialno_merge";

    /**
     * 填充界面显示的唯一发票流水号, 以方便在xml用开关(showif)控制开发票云选票按钮
     */
    public static final String FIELD_SERIAL_NO = "serialno";

    /**
     * 填充界面中的合计总金额
     */
    public static final String FIELD_TOTAL_AMOUNT = "totalamount";

    /**
     * 费用明细的发票号码字段标识
     */
    public static final String FIELD_ENTRY_INVOICE = "invoiceentry";

    /**
     * 费用明细标识是否从发票云导入的发票（专用发票合并使用）
     */
    public static final String FIELD_FROM_INVOICE_CLOUD = "frominvoicecloud";

    /**
     * 费用明细的合并发票数据标识
     */
    public static final String FIELD_ENTRY_INVOICE_MERGE = "invoicemerge";

    /**
     * 费用组织日常消费报销单明细字段标识
     */
    public static final String FIELD_ENTRY_DAILY_EXPENSE = "expenseentryentity";

    /**
     * 费用组织出差申请单明细字段标识
     */
    public static final String FIELD_ENTRY_TRIP_EXPENSE = "entryentity";

    /**
     * 合同信息
     */
    public static final String CONTRACT_ENTRY = "contractentry";

    /**------------------------------------------------------发票云控件---------------------------------------------------**/

    /**---------------------------------------------------发票云填充页常量----------------------------------------------------**/

    /**
     * 缓存发票云配置的组织key
     */
    public static final String CACHE_ORG_ID = "orgid";

    /**
     * 缓存调用WebApi发票云时获得的token
     */
    public static final String CACHE_INVOICE_TOKEN = "invoicetoken";

    /**
     * 缓存调用WebApi发票云时获得的Tax_Reg_Num(是发票云组织标识)，已弃用
     */
    @Deprecated
    public static final String CACHE_TAX_REG_NUM = "taxRegNum";

    /**
     * 缓存调用WebApi发票云时获得的是否启用发票云标识
     */
    public static final String CACHE_INVOICECLOUD_ENABLE = "invoiceCloudEnable";

    /**
     * 缓存发票云删除按钮的key，用于获取弹窗返回值
     */
    public static final String CACHE_INVOICECLOUD_DELETE = "fi.er.invoicecloud.delete";

    /**
     * 缓存发票云随机数的key
     */
    public static final String CACHE_INVOICECLOUD_RANDOM = "fi.er.invoicecloud.random";

    /**
     * WebApi发票云填充页传入的参数：发票流水号
     */
    public static final String INVOICE_PAGE_SERIAL_NO = "serialNo";

    /**
     * WebApi发票云填充页传入的参数：单据编号
     */
    public static final String INVOICE_PAGE_BILL_NUMBER = "billNumber";

    /**
     * WebApi发票云填充页传入的参数：是否PC端
     */
    public static final String INVOICE_PAGE_ON_PC = "onPC";

    /**
     * WebApi发票云填充页传入的参数：税号
     */
    public static final String INVOICE_PAGE_TAX_REG_NUM = "taxRegNum";

    /**
     * WebApi发票云填充页传入的参数：动作类型
     */
    public static final String INVOICE_PAGE_ACTION_TYPE = "actionType";

    /**
     * WebApi发票云填费用明细录票页传入的随机数
     */
    public static final String INVOICE_PAGE_RANDOM = "random";

    /**
     * WebApi发票云填充页传入的参数：原发票流水号
     */
    public static final String INVOICE_PAGE_OLD_SERIAL_NO = "oldSerialNo";

    /**
     * WebApi发票云填充页传入的参数：发票组织id
     */
    public static final String INVOICE_ORG_ID = "invoiceOrgId";

    /**
     * WebApi发票云填充页传入的动作，选择发票
     */
    public static final String INVOICE_PAGE_SELECT_INVOICE = "selectInvoice";

    /**
     * WebApi发票云填充页传入的动作，查看发票
     */
    public static final String INVOICE_PAGE_VIEW_INVOICE = "viewInvoice";

    /**
     * WebApi发票云填充页传入的动作，查看多张发票
     */
    public static final String INVOICE_PAGE_VIEW_INVOICE_LIST = "viewInvoiceList";

    /**
     * WebApi发票云填充页传入的动作，修改发票
     */
    public static final String INVOICE_PAGE_EDIT_INVOICE = "editInvoice";

    /**
     * WebApi发票云填充页传入的动作，删除附件
     */
    public static final String INVOICE_PAGE_DELETE_ATTACH = "deleteattach";

    /**
     * PC端发票云填充页结构名
     */
    public static final String ER_INVOICECLOUDPAGE_PC = "er_invoicecloudpage_pc";

    /**
     * M端发票云填充页结构名
     */
    public static final String ER_INVOICECLOUDPAGE_M = "er_invoicecloudpage_m";

    /**
     * PC端测试页面
     */
    public static final String ER_INVOICECLOUDTEST_PC = "er_invoicecloudtest_pc";

    /**
     * M端发票采集表单
     */
    public static final String RIM_INVOICECLOUD_COLLECT_M = "rim_inv_collect_mobile";

    /**
     * 发票认证查询明细页面的选项卡的附件删除事件
     */
    public static final String RIM_FPZS_ATTACH_DELETE = "rim_fpzs_attach_delete";

    /**
     * 费用明细填充页H5页面，附件删除事件
     */
    public static final String RIM_H5_ATTACH_DELETE = "rim_h5_attach_delete";

    /**
     * 费用明细填充页H5页面，附件查看事件
     */
    public static final String RIM_H5_ATTACH_VIEW = "rim_h5_attach_view";


    /**
     * 打开发票云页面的动作标识
     */
    public static final String ACTION_OPEN_FPZS = "openInvoiceCloudPage";

    /**
     * 从发票云选历史发票之后的返回信息
     */
    public static final String ACTION_BACK_FROM_FPZS = "alreadyBackFromInvoiceCloud";

    /**
     * M端从发票云选历史发票之后的返回信息
     */
    public static final String ACTION_BACK_FROM_XH_FPZS = "alreadyBackFromXHInvoiceCloud";

    /**---------------------------------------------------发票云填充页常量----------------------------------------------------**/

}
