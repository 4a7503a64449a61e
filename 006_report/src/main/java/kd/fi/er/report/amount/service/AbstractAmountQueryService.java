/*
 * Builds the filters for the reimbursement-quota report and fills computed quota columns into each
 * report row. Subclasses call getQFilters, which renames filter-form properties to data-model
 * properties through transferQFilterName and then appends an audit condition. processRowData is
 * routed to either the personal or the departmental routine. Both routines fill one QuotaAmountBO
 * from the row, get a QuotaCtrlMode from the factory once, and change that BO between calls: first
 * a yearly date range for the year's used amount, then a single month for the period quota and the
 * period usage. getImplService picks a concrete service from a report entity id.
 */
package kd.fi.er.report.amount.service;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.constant.ErExpenseItemConstant;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractAmountQueryService {
    /**
     *  查询条件处理
     */
    private void transferQFilterName(List<QFilter> qFilters) {
        // Rewrites filter properties in place and recurses into nested filters; a null or empty
        // list is returned untouched.
        if (qFilters == null || qFilters.isEmpty()) {
            return;
        }
        Iterator<QFilter> qFilterIterator = qFilters.iterator();
        while (qFilterIterator.hasNext()) {
            QFilter qFilter = qFilterIterator.next();
            String property = qFilter.getProperty();
            // Both employee filter-form names map to employee, so employeenumberfilter.number
            // becomes employee.number and employeenamefilter.name becomes employee.name.
            if (StringUtils.isNotBlank(property) && property.contains("employeenumberfilter")) {
                qFilter.__setProperty(property.replaceAll("employeenumberfilter", "employee"));
            }
            if (StringUtils.isNotBlank(property) && property.contains("employeenamefilter")) {
                qFilter.__setProperty(property.replaceAll("employeenamefilter", "employee"));
            }
            // Any other property containing _filter, except formid, loses that suffix. The checks
            // below still test the local property string read before the rename, so
            // dateyear_filter and billkind_filter are still recognised.
            if (StringUtils.isNotBlank(property) && !StringUtils.equals(property,"formid") && property.contains("_filter")) {
                qFilter.__setProperty(property.replaceAll("_filter", ""));
                if(property.contains("dateyear")) {
                    // The year value is first cut to its first four characters. The relative
                    // tokens below then overwrite that result: "this_year" becomes the current
                    // year and "last_year" becomes the previous year.
                    String yearValue = String.valueOf(qFilter.getValue());
                    qFilter.__setValue(yearValue.substring(0,4));
                    // A value containing LM takes the year of the month before now, so in January
                    // it gives the previous year.
                    if (StringUtils.isNotBlank(yearValue) && yearValue.contains("LM")) {
                        qFilter.__setValue(YearMonth.now().minusMonths(1).getYear() + "");
                    }
                    if ("this_year".equals(yearValue)) {
                        qFilter.__setValue(Year.now().getValue() + "");
                    }
                    if ("last_year".equals(yearValue)) {
                        qFilter.__setValue(Year.now().minusYears(1).getValue() + "");
                    }
                }
                // The billkind condition is dropped from the query. The row routines read the
                // bill-kind choice again from FilterInfo and apply it to the quota BO.
                if (property.contains("billkind")) {
                    qFilterIterator.remove();
                }
            }
            // Nested filters are detached, each one is run through this method on its own, and
            // each is then joined back with and or or according to its original nest kind.
            List<QFilter.QFilterNest> nests = qFilter.getNests(false);
            qFilter.clearNests();
            for (QFilter.QFilterNest qFilterNest : nests) {
                QFilter nestFilter = qFilterNest.getFilter();
                List<QFilter> _lst = new ArrayList<>();
                _lst.add(nestFilter);
                transferQFilterName(_lst);
                if (!_lst.isEmpty()) {
                    boolean isAnd = qFilterNest.isAnd();
                    if(isAnd){
                        qFilter = qFilter.and(nestFilter);
                    } else {
                        qFilter = qFilter.or(nestFilter);
                    }
                }
            }
        }
    }

    /**
     * 查询条件处理
     * @param queryParam
     * @return
     */
    public List<QFilter> getQFilters(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // 所有过滤条件
        List<QFilter> qFilters = filterInfo.getQFilters();
        // Names are fixed before the audit condition is appended, so the added auditstatus filter
        // is never renamed. Subclasses append their own conditions to the returned list.
        transferQFilterName(qFilters);
        qFilters.add(new QFilter("auditstatus", "=", "1"));
        return qFilters;
    }


    /**
     *
     * 对返回的结果进行处理
     * @param row 一行报表内容
     * @param queryParam
     */
    public void processRowData(DynamicObject row, ReportQueryParam queryParam) {

    }

    /**
     * 处理个人维度比较合理的
     *
     * @param row
     * @param queryParam
     */
    protected void processRowDataForPersonal(DynamicObject row, ReportQueryParam queryParam) {
        // 费用类型 日常费用
        DynamicObject expenseItem = row.getDynamicObject("expenseitem");
        // 费用类型为空则跳过
        if(expenseItem == null){
            // A row without an expense item gets no computed columns.
            return;
        }
        // controlcount is copied directly from the expense item's configured control count.
        int reimburseAmountCtlCount = expenseItem.getInt("reimburseamountctlcount");
        row.set("controlcount", reimburseAmountCtlCount);
        QuotaAmountBO reimAmountBO =new QuotaAmountBO();
        // 构造超支赋值
        reimAmountBO.setCompanyId(ErCommonUtils.getPk(row.getDynamicObject("company")));
        reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(row.getDynamicObject("employee")));
        List<String> empCltList = new ArrayList<>();// 员工控制单据类型
        // Codes 1, 2 and 3 are the default employee-control bill kinds. allempCltList is a
        // separate copy, so it keeps all three after empCltList is cleared by a bill-kind filter.
        List<String> allempCltList = new ArrayList<>(); // 全部控制单据类型
        empCltList.add("1");// 申请单
        empCltList.add("2"); // 事中补签
        empCltList.add("3"); // 报销单
        reimAmountBO.setEmpCtlBill(empCltList); //默认全部
        allempCltList.addAll(empCltList);// 全部控制单据类型
        // 月累计還是累計
        reimAmountBO.setExpenseItemId(ErCommonUtils.getPk(expenseItem)); // 默认费用类型
        // Control mode 1 marks personal control; the department routine uses 2.
        reimAmountBO.setCtrlMode("1");// 个人控制
        String controlMethod = expenseItem.get("reimburseamountctlmethod").toString();// 是按月控还是累计
        reimAmountBO.setCtrlMethod(controlMethod);// 设置控制方式
        // 币别
        reimAmountBO.setItem(row);// 行数据
        String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(row.getDynamicObject("company")));// 个人维度控制
        // The control currency comes from the company's personal-control parameter, and the row
        // currency is passed as both currency arguments.
        QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, ErCommonUtils.getPk(row.getDynamicObject("currency")), ErCommonUtils.getPk(row.getDynamicObject("currency")));
        //时间期间 参看检查
        int year = Integer.parseInt(row.get("year").toString());
        YearMonth yearMonth = YearMonth.now();
        if (year != yearMonth.getYear()) { // 如果年份不是当前年,则全年
            yearMonth = YearMonth.of(year, 12);
        }
        // 如果查询条件有这个字段,则使用查询条件的上月
        FilterItemInfo filterItem = queryParam.getFilter().getFilterItem("dateyear_filter"); //获取查询条件期间
        // An LM period filter moves the month back by one. For example, in January of the current
        // year the month becomes December of the previous year.
        if (filterItem != null) {
            Object dateYearFilterOptional = filterItem.getValue();
            if (dateYearFilterOptional != null) {
                String value = String.valueOf(dateYearFilterOptional);
                if (StringUtils.isNotBlank(value) && value.contains("LM")) {
                    yearMonth = yearMonth.minusMonths(1);
                }
            }
        }
        FilterItemInfo billfilterItem = queryParam.getFilter().getFilterItem("billkind_filter");
        // A chosen bill kind replaces the three default codes. The year-used amount and the period
        // quota then count only that kind.
        if (billfilterItem != null){
            String value = String.valueOf(billfilterItem.getValue());
            empCltList.clear();
            empCltList.add(value);
            reimAmountBO.setEmpCtlBill(empCltList);
        }
        // 统计范围，由于按年份统计查询,有可能跨年查询时期间
        LocalDate start = LocalDate.of(yearMonth.getYear(), 1, 1); // 获取查询年份的第一天
        LocalDate end = LocalDate.now(); // 已用金额的是由今年第一天 - 当前时间
        if (year != Year.now().getValue()) { // 如果年份不是当前年,则全年
            end = LocalDate.of(year, 12, 31); // 获取查询年份的最后一天
        }
        // 工厂获取模型
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        // 先设置本年的范围
        reimAmountBO.setHappenDatePeriod(new LocalDate[]{start, end});
        BigDecimal thisYearUsedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO); // 本年已用金额,来自已完成的报销单汇总
        row.set("thisyearusedamount", thisYearUsedAmount);
        // 按期间来算
        reimAmountBO.setHappenDatePeriod(new HashMap<>());
        reimAmountBO.setHappenDate(yearMonth);
        BigDecimal thisTermAmount = quotaCtrlMode.getQuotaAmount(reimAmountBO); // 获取当期期额度
        row.set("thistermamount", thisTermAmount);
        // Period usage always counts all three bill kinds, even when a bill-kind filter narrowed
        // the quota.
        reimAmountBO.setEmpCtlBill(allempCltList); //全部数据
        BigDecimal thisTermUsedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO);// 本期已用金额
        BigDecimal thisTermBalanceAmount = BigDecimal.ZERO;// 本期余额
        // 设置余额字段
        if (thisTermAmount != null) {
            thisTermBalanceAmount = thisTermAmount.subtract(thisTermUsedAmount);
        }
        if(BigDecimal.ZERO.compareTo(thisTermBalanceAmount) > 0){
            thisTermBalanceAmount = BigDecimal.ZERO;
        }
        row.set("thistermbalanceamount", thisTermBalanceAmount);
        // 本期未释放金额
        BigDecimal thisTermUnFreedAmount = BigDecimal.ZERO;// 本期未释放金额
        // For monthly control, the quota is fetched again with the freed ratio switched off. The
        // unreleased amount is that full quota minus the released period quota, e.g. 1200 - 400 =
        // 800, and both must be non-null.
        if(StringUtils.equals(controlMethod,ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue())){
            reimAmountBO.setIsByFreedRatio(false); // 不计算释放比例
            BigDecimal termAmount = quotaCtrlMode.getQuotaAmount(reimAmountBO);
            if (termAmount != null && thisTermAmount != null) {
                thisTermUnFreedAmount = termAmount.subtract(thisTermAmount);
            }
        }
        // 累计
        if(StringUtils.equals(controlMethod,ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue())){
            reimAmountBO.setIsByFreedRatio(false); // 不计算释放比例
            BigDecimal termAmount = quotaCtrlMode.getQuotaAmount(reimAmountBO);
            if (termAmount != null) {
                thisTermUnFreedAmount = termAmount.subtract(thisTermAmount);
            }
        }
        row.set("thistermunfreedamount", thisTermUnFreedAmount);
    }

    /**
     * 处理部门数据
     * @param row
     * @param queryParam
     */
    protected void processRowDataForDepartmental(DynamicObject row, ReportQueryParam queryParam) {
        // 费用类型 日常费用
        DynamicObject expenseItem = row.getDynamicObject("expenseitem");
        if(expenseItem == null){
            return;
        }
        int reimburseAmountCtlCount = expenseItem.getInt("reimburseamountctlcount");
        row.set("controlcount", reimburseAmountCtlCount);
        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        // 构造超支赋值
        reimAmountBO.setCompanyId(ErCommonUtils.getPk(row.getDynamicObject("company")));
        // The department variant keys the quota on the row's dept, uses control mode 2, and stores
        // the bill kinds in the department slot.
        reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(row.getDynamicObject("dept")));
        List<String> allempCltList = new ArrayList<>(); // 全部控制单据类型
        List<String> deptCltList = new ArrayList<>();// 部门控制单据类型
        deptCltList.add("1");// 申请单
        deptCltList.add("2"); // 事中补签
        deptCltList.add("3"); // 报销单
        reimAmountBO.setDeptCtlBill(deptCltList); //默认全部
        allempCltList.addAll(deptCltList);// 全部控制单据类型
        // 月累计還是累計
        reimAmountBO.setExpenseItemId(ErCommonUtils.getPk(expenseItem)); // 默认费用类型
        reimAmountBO.setCtrlMode("2");// 部门控制
        String controlMethod = expenseItem.get("reimburseamountctlmethod").toString();// 是按月控还是累计
        reimAmountBO.setCtrlMethod(controlMethod);// 设置控制方式
        // 币别
        String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(row.getDynamicObject("company")));// 部门维度控制
        QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, ErCommonUtils.getPk(row.getDynamicObject("currency")), ErCommonUtils.getPk(row.getDynamicObject("currency")));
        //时间期间 参看检查
        int year = Integer.parseInt(row.get("year").toString());
        // The period month and the LM shift follow the same rules as the personal routine.
        YearMonth yearMonth = YearMonth.now();
        if (year != yearMonth.getYear()) { // 如果年份不是当前年,则全年
            yearMonth = YearMonth.of(year, 12);
        }
        // 如果查询条件有这个字段,则使用查询条件的上月
        FilterItemInfo filterItem = queryParam.getFilter().getFilterItem("dateyear_filter"); //获取查询条件期间

        if (filterItem != null) {
            Object dateYearFilterOptional = filterItem.getValue();
            if (dateYearFilterOptional != null) {
                String value = String.valueOf(dateYearFilterOptional);
                if (StringUtils.isNotBlank(value) && value.contains("LM")) {
                    yearMonth = yearMonth.minusMonths(1);
                }
            }
        }
        FilterItemInfo billfilterItem = queryParam.getFilter().getFilterItem("billkind_filter");
        // The bill-kind choice only narrows the year-used amount, because both bill-kind slots are
        // reset to all three codes before the period queries.
        if (billfilterItem != null){
            String value = String.valueOf(billfilterItem.getValue());
            deptCltList.clear();
            deptCltList.add(value);
            reimAmountBO.setDeptCtlBill(deptCltList);
        }
        // 统计范围，由于按年份统计查询,有可能跨年查询时期间
        LocalDate start = LocalDate.of(yearMonth.getYear(), 1, 1); // 获取查询年份的第一天
        LocalDate end = LocalDate.now(); // 已用金额的是由今年第一天 - 当前时间
        if (year != Year.now().getValue()) { // 如果年份不是当前年,则全年
            end = LocalDate.of(year, 12, 31); // 获取查询年份的最后一天
        }
        // 工厂获取模型
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        // 先设置本年的范围
        reimAmountBO.setHappenDatePeriod(new LocalDate[]{start, end});
        BigDecimal thisYearUsedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO); // 本年已用金额,来自已完成的报销单汇总
        row.set("thisyearusedamount", thisYearUsedAmount);
        // 按期间来算
        reimAmountBO.setHappenDatePeriod(new HashMap<>());
        reimAmountBO.setHappenDate(yearMonth);
        reimAmountBO.setEmpCtlBill(allempCltList); //全部数据
        // With all codes restored, both the period quota and the period usage cover every bill
        // kind.
        reimAmountBO.setDeptCtlBill(allempCltList); //全部数据

        BigDecimal thisTermAmount = quotaCtrlMode.getQuotaAmount(reimAmountBO); // 获取当期期额度
        row.set("thistermamount", thisTermAmount);
        BigDecimal thisTermUsedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO);// 本期已用金额
        BigDecimal thisTermBalanceAmount = BigDecimal.ZERO;// 本期余额
        // 设置余额字段
        if (thisTermAmount != null) {
            thisTermBalanceAmount = thisTermAmount.subtract(thisTermUsedAmount);
        }
        if(BigDecimal.ZERO.compareTo(thisTermBalanceAmount) > 0){
            thisTermBalanceAmount = BigDecimal.ZERO;
        }
        // This routine computes no unreleased amount, so thistermunfreedamount is left unset here.
        row.set("thistermbalanceamount", thisTermBalanceAmount);
    }

    /**
     * 获取实际实现的服务
     * @return
     */
    public static AbstractAmountQueryService getImplService(String entityId) {
        AbstractAmountQueryService amountQueryService;
        // Only the employee and finance services are produced here. Any other id, including null,
        // falls back to the finance service.
        if (StringUtils.equals("er_employee_amount_query", entityId)) {
            amountQueryService = new EmployeeAmountQueryService();
        } else if (StringUtils.equals("er_finance_amount_query", entityId)) {
            amountQueryService = new FinanceAmountQueryService();
        } else {
            amountQueryService = new FinanceAmountQueryService();
        }
        return amountQueryService;
    }
}
