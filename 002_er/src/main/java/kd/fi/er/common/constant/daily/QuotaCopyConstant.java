/*
 * Collects the string keys, property lists and literal codes used when copying quota entries, as
 * public static final constants with no methods or state. Several keys repeat a string held by
 * another constant, such as "company", "employee", "currency" and "expitem". Editing one of these
 * leaves its twin unchanged.
 */
package kd.fi.er.common.constant.daily;

/**
 * Description:额度复写常量类
 *
 */
public class QuotaCopyConstant {

    public static final String BTN_OK = "btnok";

    public static final String ID_QUOTA = "quota";
    /**
     * QUOTA_CURRENCY, QUOTA_COMPANY, QUOTA_DEPT and QUOTA_EMPLOYEE hold the same strings as
     * ID_CURRENCY, ID_COMPANY, ID_DEPT and ID_EMPLOYEE below, but they are separate fields, so a
     * rename must touch both.
     */
    public static final String QUOTA_YEAR = "year";
    public static final String QUOTA_CURRENCY = "currency";
    public static final String QUOTA_EXP_ITEM = "expitem";
    public static final String QUOTA_COMPANY = "company";
    public static final String QUOTA_DEPT = "dept";
    public static final String QUOTA_EMPLOYEE = "employee";
    public static final String ID_LAST_MONTH_NO_DATA = "lastmonthnodata";
    public static final String ID_DISABLED_PERSON = "disabledperson";
    public static final String ID_DISABLED_ORG = "disabledorg";
    //额度类型-个人额度
    public static final String QUOTA_TYPE_PERSONAL = "quotaPersonal";
    //额度类型-组织额度
    public static final String QUOTA_TYPE_DEPARTMENTAL = "quotaDepartmental";

    public static final String QUOTA_COPY_BACK_ID = "quotaCopyBackId";
    public static final String QUOTA_COPY_SUCCESS_BACK_ID = "quotaCopySuccessBackId";
    /**
     * The comma-separated property list names month1 to month12 and quarter1 to quarter4 one by
     * one, so a new period column needs an edit here as well. The nested path
     * expenseitem.reimburseamountctlmethod is the same string as ATTR_EXPENSEITEM_CTLMETHOD.
     */
    public static final String SELECT_FIELDS = "costcompany,company,dept,employee,expenseitem"
            + ",expenseitem.reimburseamountctlmethod"//费用限额控制方法
            + ",currency,dateyear,totalamount,quarter1,quarter2,quarter3"
            + ",quarter4,month1,month2, month3, month4, month5, month6"
            + ", month7, month8, month9, month10, month11, month12, amounttype"
            + ",auditstatus,createtime,modifytime,creator,modifier";

    /**
     * 参数：所选额度条目id
     */
    public static final String PARAM_SELECTIDS = "selectIds";

    /**
     * 参数：单据表单标识
     */
    public static final String PARAM_BILL_FORM_ID = "billFormId";
    public static final String PARAM_QUOTA_TYPE = "quotaType";

    public static final String ID = "id";
    /**
     * 费用限额控制方法
     */
    public static final String ATTR_EXPENSEITEM_CTLMETHOD = "expenseitem.reimburseamountctlmethod";
    /**
     * The bare property name, without the expenseitem. prefix used by ATTR_EXPENSEITEM_CTLMETHOD.
     */
    public static final String ATTR_EXP_CTLMETHOD = "reimburseamountctlmethod";
    // 月
    public static final String ID_MONTH = "month";
    /**
     * ID_MONTH followed by a number from 1 to 12 gives the month columns listed in SELECT_FIELDS,
     * so month12 is the last of them.
     */
    public static final String ID_MONTH12 = "month12";
    // 季
    public static final String ID_QUARTER = "quarter";
    /**
     * Same pattern as the month keys: quarter plus 1 to 4, ending at quarter4.
     */
    public static final String ID_QUARTER4 = "quarter4";
    // 员工
    public static final String ID_EMPLOYEE = "employee";
    /**
     * The .id suffix forms a path to the referenced record's id, for example employee.id beside
     * the plain reference employee; the company, dept, expenseitem and currency pairs follow the
     * same form.
     */
    public static final String ID_EMPLOYEE_ID = "employee.id";
    // 公司
    public static final String ID_COMPANY = "company";
    public static final String ID_COMPANY_ID = "company.id";
    // 部门
    public static final String ID_DEPT = "dept";
    public static final String ID_DEPT_ID = "dept.id";
    // 费用项目
    public static final String ID_EXPENSEITEM = "expenseitem";
    public static final String ID_EXPENSEITEM_ID = "expenseitem.id";
    // 币种
    public static final String ID_CURRENCY = "currency";
    public static final String ID_CURRENCY_ID = "currency.id";
    public static final String ID_DATEYEAR = "dateyear";
    public static final String ID_TOTAL_AMOUNT = "totalamount";
    public static final String ID_AMOUNT_TYPE = "amounttype";
    // 审核状态
    public static final String ID_AUDIT_STATUS = "auditstatus";
    // 创建时间
    public static final String ID_CREATE_TIME = "createtime";
    // 修改时间
    public static final String ID_MODIFY_TIME = "modifytime";
    // 创建人
    public static final String ID_CREATOR = "creator";
    // 修改人
    public static final String ID_MODIFIER = "modifier";

    public static final String EXPENSE_ITEM_EDIT = "er_expenseitemedit";

    /**
     * 禁用的人员个数
     */
    public static final String DISABLED_PERSON_COUNT = "disabledPersonCount";
    /**
     * 禁用组织个数
     */
    public static final String DISABLED_ORG_COUNT = "disabledOrgCount";

    /**
     * 重复个数
     */
    public static final String REPEAT_COUNT = "repeatCount";

    /**
     * 成功个数
     */
    public static final String SUCCESS_COUNT = "successCount";

    /**
     * 按费用项目复写至本年的个数
     */
    public static final String COPY_TO_YEAR_BY_EXP_ITEM_COUNT = "copyToYearByExpItemCount";


    public static final String SPLIT_COMMA = ",";
    /**
     * '#' is held as a char, unlike SPLIT_COMMA, which is a String, so it needs converting
     * wherever a String is expected.
     */
    public static final char SPLIT_SIGN = '#';
    public static final String ENABLE = "enable";
    public static final String ORG = "org";
    public static final String ISFREEZE = "isfreeze";
    public static final String BOS_ORG_STRUCTURE = "bos_org_structure";
    /**
     * Equals ID, ENABLE and ISFREEZE joined by SPLIT_COMMA, but it is written as a literal, so it
     * does not follow changes to those constants.
     */
    public static final String BOS_SELECT_FIELD = "id,enable,isfreeze";

    public static final String CONST_0 = "0";
    public static final String CONST_1 = "1";
    public static final String CONST_2 = "2";
    public static final String CONST_3 = "3";

    public static final String CONST_A = "A";
    public static final String CONST_B = "B";
    public static final String CONST_C = "C";
    public static final String CONST_D = "D";
    public static final String CONST_E = "E";

    public static final String IS_LEAF = "isleaf";
    public static final String IS_REIMBURSEAMOUNTCTL = "isreimburseamountctl";
    /**
     * Same value as QUOTA_EXP_ITEM, kept as a separate constant.
     */
    public static final String EXPITEM = "expitem";
}
