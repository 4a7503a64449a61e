/*
 * Defines a quota control mode: how the quota, reimbursed amount, balance and prior bills are
 * found for a QuotaAmountBO whose happen date is set. validate drives the check. A method service
 * chosen by the control method groups the current claim by year-month. For each month, the happen
 * date on quotaAmountBO is overwritten before the prior bills, quota and reimbursed amount are
 * read, so those reads depend on that order. The check stops at the first month that breaks a
 * count or amount limit and reports it in the result.
 */
package kd.fi.er.business.reimamountctl.mode;

import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodFactory;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodService;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ReimburseControlUtils;

public interface QuotaCtrlMode {

    /**
     * 求出每个报销月的额度
     */
    Map<Month,BigDecimal> getMonthQuotaAmount(QuotaAmountBO quotaAmountBO);

    /**
     * 求出额度
     */
    BigDecimal getQuotaAmount(QuotaAmountBO quotaAmountBO);

    /**
     * 计算已报销金额
     */
    BigDecimal getReimedAmount(QuotaAmountBO quotaAmountBO);

    /**
     * 计算余额
     */
    BigDecimal getBalanceAmount(QuotaAmountBO quotaAmountBO);

    /**
     * Returns bills already reimbursed in the happen month currently set on quotaAmountBO;
     * validate counts them against the count limit and lists their bill numbers in the message.
     */
    List<ReimburseAmountDetailBean> getReimbursedBills(QuotaAmountBO quotaAmountBO);



    /**
     * size is the number of claims being added in this check. Months are visited in the grouped
     * map's order, which is not guaranteed to be sorted, so the month reported on an overrun is
     * the first failing one met in that order.
     */
    default ReimburseAmountControlResultBO validate(List<ExpItemAmountBO> expItemAmountBOS, QuotaAmountBO quotaAmountBO, Integer size){

        // 按控制方式汇总各报销年月的金额
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<YearMonth,BigDecimal> yearMonthAmount = quotaCtlMethodService.groupAmountDataByHappendate(expItemAmountBOS);

        // 获取用户的月额度与已报销金额
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
        ReimburseAmountControlResultBO result = new ReimburseAmountControlResultBO();
        result.setOver(false);

        DynamicObject expItem = BusinessDataServiceHelper.loadSingleFromCache(quotaAmountBO.getExpenseItemId(), "er_expenseitemedit", "isreimburseamountctl,reimctltype,reimburseamountctlmethod,name,reimburseamountctlcount");

        for(Map.Entry<YearMonth,BigDecimal> entry : yearMonthAmount.entrySet()){
            YearMonth yearMonth = entry.getKey();
            BigDecimal amount = entry.getValue(); // 当前单据需报销金额

            quotaAmountBO.setHappenDate(yearMonth);
            // 获取同年同月已经报销的单据信息
            List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(quotaAmountBO);

            // 控制限额次数判断
            if (quotaAmountBO.getCtrlCount() != 0 && reimbursedBills.size() + size > quotaAmountBO.getCtrlCount()) {
                result.setOver(true);
                List<String> billNos = reimbursedBills.stream().map(e -> e.getBillno()).collect(Collectors.toList());
                String msg = String.format(ResManager.loadKDString("%1$s已报销%2$s次（单号:%3$s），当前报销超出限制次数。", "QuotaCtrlMode_0", "fi-er-business",
                                        new Object[0]), ((OrmLocaleValue)expItem.get("name")).getDefaultItem(),
                        String.valueOf(reimbursedBills.size()), String.join(",", billNos));
                result.setSelfMsg(msg);
                break;
            }

            BigDecimal quotaAmount = getQuotaAmount(quotaAmountBO);

            // With control type "2" and no quota row, the loop ends at once as not over, and later
            // months are not checked.
            if (quotaAmount == null && "2".equals(quotaAmountBO.getCtrlType())) {
                // 控制时额度表中查不到不进行控制
                result.setOver(false);
                break;
            }
            // 额度表中无数据时额度按0处理
            if (quotaAmount == null) {
                result.setInTable(false);
                quotaAmount = BigDecimal.ZERO;
            } else {
                result.setInTable(true);
            }
            // 金额限额判断
            BigDecimal reimedAmount = getReimedAmount(quotaAmountBO);
            // A negative balance is clamped to 0. Example: quota 1000, reimbursed 800 and a claim
            // of 300 give a balance of 200, below 300, so this month is over.
            BigDecimal balanceAmount = quotaAmount.subtract(reimedAmount).max(BigDecimal.ZERO);
            if(balanceAmount.compareTo(amount) >= 0){
                continue;
            }

            result.setOver(true);
            result.setBalanceAmount(balanceAmount);
            result.setTotalAmount(quotaAmount);
            result.setBalanceAmount(balanceAmount);
            result.setCurrencyId(quotaAmountBO.getCurrencyId());
            result.setExpenseItemId(quotaAmountBO.getExpenseItemId());
            // The period text is the month number followed by the localized month word, without
            // the year.
            result.setReimbursePeriod(String.format("%1$s%2$s",
                    Integer.valueOf(yearMonth.getMonthValue()), ResManager.loadKDString("月", "QuotaCtrlMode_1",
                            "fi-er-business", new Object[0])));
            result.setInTable(true);
            // Control mode "1" names the user and "2" names the department's organization; other
            // modes leave the name unset.
            if ("1".equals(quotaAmountBO.getCtrlMode())) {
                result.setReimUserOrDeptName(ReimburseControlUtils.getUserName(quotaAmountBO.getUserOrDeptId()));
            }
            if ("2".equals(quotaAmountBO.getCtrlMode())) {
                result.setReimUserOrDeptName(ReimburseControlUtils.getOrgName(quotaAmountBO.getUserOrDeptId()));
            }
            break;
        }
        return result;
    }

}
