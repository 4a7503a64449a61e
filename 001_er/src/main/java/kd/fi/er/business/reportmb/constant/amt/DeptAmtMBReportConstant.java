/*
 * Holds the string keys under which each department quota report row stores its values. Whoever
 * writes those maps and whoever reads them must use the same constants. The last four keys hold
 * the BigDecimal amounts that the quota queries produce.
 */
package kd.fi.er.business.reportmb.constant.amt;

/**
 * 部门业务费用控制报表常量
 *
 */
public class DeptAmtMBReportConstant {

    public static final String DATA_KEY = "amt.report.datas";

    public static final String EXPENSEITEM = "expenseitem";
    public static final String EXPENSEITEM_ID = "expenseitemid";
    public static final String REIMBURSEAMOUNTCTLMETHOD = "reimburseamountctlmethod";
    public static final String CURRENCY = "currency";
    public static final String SIGN = "sign";
    public static final String DEPT = "dept";


    public static final String TOTALAMOUNT = "totalamount";

    // 年度
    public static final String DATAYEAR = "datayear";
    public static final String thisYearUsedAmount = "thisYearUsedAmount"; // 总使用额度
    public static final String thisTermAmount = "thisTermAmount"; // 所选期间额度
    public static final String thisTermUsedAmount = "thisTermUsedAmount"; // 所选期间使用额度
    public static final String thisTermBalanceAmount = "thisTermBalanceAmount"; // 所选期间剩余数额

}
