/*
 * Checks that header paid, unpaid and loan-balance amounts equal the totals that a bill's amount
 * service computes from its entry rows, with a separate check class for reimbursement bills and
 * one for loan bills. Each validator takes the bill and its typed service, runs its checks in a
 * fixed order and returns a formatted message for the first mismatch, or null when every check
 * passes or the bill type has no header field mapping. CommonAmountCheckCondition's sum validator
 * runs its approved-amount check first and then picks one of these classes by the service's
 * interface type.
 */
package kd.fi.er.business.datacheck.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.domain.amount.IApplyBillAmountService;
import kd.fi.er.business.domain.amount.ILoanBillAmountService;
import kd.fi.er.business.domain.amount.IReimurseBillAmountSevice;
import kd.fi.er.business.utils.FieldNameHelper;
import kd.fi.er.common.field.head.BillHeadFields;

/**
 * 不同domain specific场景下的数据校验帮助类
 */
public class BizAmountCheckCondition {


    /**
     * Resolves header field names from the entity type name; a null result makes both validators
     * skip all of their checks and return null.
     */
    private static BillHeadFields getBillHeadFields(DynamicObject dataEntity) {
        return FieldNameHelper.getBillHeadInstance(dataEntity.getDataEntityType().getName());
    }


    /**
     * Generic over the reimbursement amount service type, so the caller passes the service it
     * already looked up rather than this class resolving one.
     */
    static class ReimBurseBizAmountCheck<T extends IReimurseBillAmountSevice> {


        /**
         * Runs the paid check and then the unpaid check, returning at the first mismatch. Each
         * check runs only when the entity type declares the named property, so a bill type lacking
         * that field passes silently.
         */
        public String sumOfEntryAndHeadValidator(DynamicObject dataEntity, T reimburseBizService) {
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            BillHeadFields billHeadInstance = getBillHeadFields(dataEntity);
            if (billHeadInstance != null) {
                // 如果存在分录已付金额（报销单）,已付=sum(分录已付金额)
                if (properties.get("payedamount") != null) {
                    BigDecimal sumPayAmountOfEntry = reimburseBizService.calcEntryPayAmount(dataEntity);
                    BigDecimal headPayAmount = dataEntity.getBigDecimal(billHeadInstance.payedAmtFiled);
                    // compareTo ignores scale, so an entry total of 10.0 and a header value of
                    // 10.00 count as equal, whereas equals would report them different.
                    if (sumPayAmountOfEntry.compareTo(headPayAmount) != 0) {
                        // Both amounts are formatted as raw BigDecimal values, entry total first
                        // and header value second, so trailing zeros appear as stored.
                        return String.format(ResManager.loadKDString("收款信息分录已付金额汇总%1$s与单头已付金额%2$s不相等。",
                                "CommonAmountCheckCondition_6", "fi-er-business", new Object[0]), sumPayAmountOfEntry, headPayAmount);
                    }
                }
                //如果存在分录未付金额（报销单），未付=sum(分录未付金额)
                if (properties.get("notpayamount") != null) {
                    BigDecimal sumNotPayAmountOfEntry = reimburseBizService.calcEntryNotPayAmount(dataEntity);
                    // The unpaid amount is read by the fixed key "notpayamount", the same key the
                    // presence check uses, rather than through the header field mapping.
                    BigDecimal headNotPayAmount = dataEntity.getBigDecimal("notpayamount");
                    if (sumNotPayAmountOfEntry.compareTo(headNotPayAmount) != 0) {
                        return String.format(ResManager.loadKDString("收款信息分录未付金额汇总%1$s与单头未付金额%2$s不相等。",
                                "CommonAmountCheckCondition_7", "fi-er-business", new Object[0]), sumNotPayAmountOfEntry, headNotPayAmount);
                    }
                }
                // 其他业务模块差异化的校验直接写在下面
            }
            // Null tells the caller that every applicable check passed.
            return null;
        }
    }

    /**
     * Loan variant of the same pattern, with a third check on the loan balance.
     */
    static class LoanBizAmountCheck<T extends ILoanBillAmountService> {

        /**
         * Checks paid, then unpaid, then balance, stopping at the first mismatch. The presence key
         * for the paid check is "payamount", while the header value is read through the mapped
         * paid field.
         */
        public String sumOfEntryAndHeadValidator(DynamicObject dataEntity, T loanBizService) {
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            BillHeadFields billHeadInstance = getBillHeadFields(dataEntity);
            if (billHeadInstance != null) {
                // 如果存在分录已付金额（借款单）,已付=sum(收款信息分录已付金额)
                if (properties.get("payamount") != null) {
                    BigDecimal sumPayAmountOfEntry = loanBizService.calcEntryPayAmount(dataEntity);
                    BigDecimal headPayAmount = dataEntity.getBigDecimal(billHeadInstance.payedAmtFiled);
                    if (sumPayAmountOfEntry.compareTo(headPayAmount) != 0) {
                        return String.format(ResManager.loadKDString("收款信息分录已付金额汇总%1$s与单头已付金额%2$s不相等。",
                                "CommonAmountCheckCondition_6", "fi-er-business", new Object[0]), sumPayAmountOfEntry, headPayAmount);
                    }
                }
                //如果存在分录未付金额（借款单），未付=sum(收款信息未付金额)
                if (properties.get("notpayamount") != null) {
                    BigDecimal sumNotPayAmountOfEntry = loanBizService.calcEntryNotPayAmount(dataEntity);
                    BigDecimal headNotPayAmount = dataEntity.getBigDecimal("notpayamount");
                    if (sumNotPayAmountOfEntry.compareTo(headNotPayAmount) != 0) {
                        return String.format(ResManager.loadKDString("收款信息分录未付金额汇总%1$s与单头未付金额%2$s不相等。",
                                "CommonAmountCheckCondition_7", "fi-er-business", new Object[0]), sumNotPayAmountOfEntry, headNotPayAmount);
                    }
                }
                // 如果存在分录借款余额（本位币）‘（借款单）,借款余额（本位币）=sum(收款信息借款余额（本位币）)
                if (properties.get("balanceamount") != null) {
                    BigDecimal sumLoanBalanceAmountOfEntry = loanBizService.calcEntryLoanBalanceAmount(dataEntity);
                    BigDecimal headLoanBalanceAmount = dataEntity.getBigDecimal("balanceamount");
                    // The balance is compared only when billstatus is "G". For example, a bill in
                    // any other status with an entry total of 500 and a header balance of 300
                    // still passes.
                    if (dataEntity.getString("billstatus").equals("G") && sumLoanBalanceAmountOfEntry.compareTo(headLoanBalanceAmount) != 0) {
                        return String.format(ResManager.loadKDString("借款明细分录借款余额（本位币）汇总%1$s与单头借款余额%2$s不相等。",
                                "CommonAmountCheckCondition_8", "fi-er-business", new Object[0]), sumLoanBalanceAmountOfEntry, headLoanBalanceAmount);
                    }
                }
                // 其他业务模块差异化的校验直接写在下面
            }
            return null;
        }

    }


    /**
     * Declares no checks, and the common validator dispatches only to the loan and reimbursement
     * classes, so apply bills get only the shared approved-amount check.
     */
    static class ApplyBizAmountCheck<T extends IApplyBillAmountService> {

        // 业务模块差异化的校验都可以写在这里

    }

}
