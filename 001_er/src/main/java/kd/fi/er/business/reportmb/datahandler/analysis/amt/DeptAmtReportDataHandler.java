/*
 * Builds the rows of a department expense quota report. doHandler queries the department quota
 * records that match the context's conditions, in expense item order. It turns each record into a
 * QuotaAmountBO for department control, picks the year and month to report, and copies the
 * record's fields into a map. queryAmt then asks the QuotaCtrlMode chosen for that BO for the
 * year's used amount and for the period's quota and used amount, and adds the remaining amount.
 * One map per record is returned, in query order.
 */
package kd.fi.er.business.reportmb.datahandler.analysis.amt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.reportmb.constant.amt.DeptAmtMBReportConstant;
import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.context.DeptAmtContext;
import kd.fi.er.business.reportmb.datahandler.IMBReportDataHandler;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class DeptAmtReportDataHandler implements IMBReportDataHandler<List<Map<String, Object>>> {

    @Override
    public List<Map<String, Object>> doHandler(AbstractReportContext context) {
        List<Map<String, Object>> chartDatas = Lists.newArrayListWithExpectedSize(16);
        DeptAmtContext reportCtx = (DeptAmtContext) context;
        // The data set is closed by try-with-resources. Any exception while reading or computing,
        // including from the quota services, is wrapped in a KDException with this handler's error
        // code, so one bad record fails the whole report.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DeptAmtQueryPageMobPlugin",
                "er_dept_reimctl",
                "expenseitem.id,expenseitem.name,expenseitem.reimburseamountctlmethod,dateyear,currency,currency.sign,totalamount,company,dept",
                reportCtx.getQFilters(),
                "expenseitem asc")) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // A new list is built for each record, and the same list is set as both the
                // department and the employee bill list.
                List<String> deptCltList = new ArrayList<>();
                deptCltList.add("1");
                deptCltList.add("2");
                deptCltList.add("3");
                // 额度控制参数
                QuotaAmountBO reimAmountBO = new QuotaAmountBO();
                reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(row.get("dept")));
                reimAmountBO.setDeptCtlBill(deptCltList);
                reimAmountBO.setEmpCtlBill(deptCltList);
                reimAmountBO.setExpenseItemId(ErCommonUtils.getPk(row.get("expenseitem.id")));
                reimAmountBO.setCtrlMode("2"); //部门
                reimAmountBO.setCtrlMethod(row.getString("expenseitem.reimburseamountctlmethod"));
                // 币别
                String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(row.get("company")));
                // The row's currency is passed for both currency arguments, together with the
                // control currency configured for the record's company.
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency,
                        ErCommonUtils.getPk(row.get("currency")),
                        ErCommonUtils.getPk(row.get("currency")));
                // 查询当前年末或月末的额度和使用
                // 月为1到12
                YearMonth yearMonth = YearMonth.now();
                LocalDate start = LocalDate.of(yearMonth.getYear(), 1, 1); //起始日期
                LocalDate end = LocalDate.now(); //最后一天
                int year = Integer.parseInt(row.get("dateyear").toString());
                // 不是本年则取该年12月
                if (year != yearMonth.getYear()) {
                    yearMonth = YearMonth.of(year, 12);
                }
                // Going back one month can cross a year: in January of the current year the period
                // becomes December of the year before, and start and end below then cover that
                // earlier year.
                if ("lm".equals(reportCtx.getDataFilter())) {
                    yearMonth = yearMonth.minusMonths(1);
                }
                
                // The year range always spans the whole calendar year of the chosen period, not
                // just up to today.
                start = LocalDate.of(yearMonth.getYear(), 1, 1);
                end = LocalDate.of(yearMonth.getYear(), 12, 31);
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
                map.put(DeptAmtMBReportConstant.EXPENSEITEM, row.get("expenseitem.name"));
                map.put(DeptAmtMBReportConstant.EXPENSEITEM_ID, row.get("expenseitem.id"));
                map.put(DeptAmtMBReportConstant.REIMBURSEAMOUNTCTLMETHOD, row.get("expenseitem.reimburseamountctlmethod"));
                map.put(DeptAmtMBReportConstant.CURRENCY, row.get("currency"));
                map.put(DeptAmtMBReportConstant.SIGN, row.get("currency.sign"));
                map.put(DeptAmtMBReportConstant.DEPT, row.get("dept"));
                map.put(DeptAmtMBReportConstant.TOTALAMOUNT, row.get("totalamount"));
                map.put(DeptAmtMBReportConstant.DATAYEAR, year);
                queryAmt(map, reimAmountBO, start, end, yearMonth);
                chartDatas.add(map);
            }
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("DeptAmtReportDataHandler.dohandler", ""));
        }
        return chartDatas;
    }

    private Map<String, Object> queryAmt(Map<String, Object> map, QuotaAmountBO reimAmountBO, LocalDate start, LocalDate end,
            YearMonth yearMonth) {
        // 部门或人 费用事由的可用额度：额度-已占用金额
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        reimAmountBO.setHappenDatePeriod(start, end);

        BigDecimal thisYearUsedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO); // 当年使用额度
        // The year range is replaced with an empty map before the single period is set; the quota
        // and used amounts that follow are queried with the BO in this state.
        reimAmountBO.setHappenDatePeriod(new HashMap<>());
        reimAmountBO.setHappenDate(yearMonth); // 所选期间
        BigDecimal thisTermAmount = quotaCtrlMode.getQuotaAmount(reimAmountBO); // 所选期间额度
        BigDecimal thisTermUsedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO); // 所选期间使用额度
        // A missing quota gives a balance of zero. For example, a quota of 1000 with 1200 used
        // gives minus 200, which the check below raises to 0; a quota of 1000 with 300 used gives
        // 700.
        BigDecimal thisTermBalanceAmount = thisTermAmount == null ? BigDecimal.ZERO : thisTermAmount.subtract(thisTermUsedAmount); // 所选期间剩余数额：所选期间剩余数额=所选期间额度-所选期间使用额度
        // 剩余数额为负时取0
        if (BigDecimal.ZERO.compareTo(thisTermBalanceAmount) > 0) {
            thisTermBalanceAmount = BigDecimal.ZERO;
        }
        map.put(DeptAmtMBReportConstant.thisYearUsedAmount, thisYearUsedAmount);
        map.put(DeptAmtMBReportConstant.thisTermAmount, thisTermAmount);
        map.put(DeptAmtMBReportConstant.thisTermUsedAmount, thisTermUsedAmount);
        map.put(DeptAmtMBReportConstant.thisTermBalanceAmount, thisTermBalanceAmount);
        return map;
    }
}
