/*
 * Validates the loan-clearing lines of a travel reimbursement bill, adding errors instead of
 * stopping at the first one. First, each clearing line's amount is compared with that loan's
 * balance. Then the bill's loanchecktype chooses between two checks. With "1", clearing totals per
 * loan currency are compared with trip expense totals in the same currency. With any other value,
 * the bill's total clearing amount is compared with the approved amount less the monthly
 * settlement amount. Bills with no clearing lines get no checks at all.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.AmountUtils;

public class TripReimburseLoanValidator  extends AbstractValidator {
    @Override
    public void validate() {

        for (ExtendedDataEntity entity : this.getDataEntities()) {
            this.validateLoanEntry(entity);
        }
    }

    /**
     * The early return below means the currency and total checks run only when at least one
     * clearing line exists.
     */
    public void validateLoanEntry(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();

        DynamicObjectCollection loanClearEntry = dynamicObject.getDynamicObjectCollection("clearloanentry");
        if (loanClearEntry == null || loanClearEntry.size() <= 0) {
            return;
        }
        for(DynamicObject entry:loanClearEntry){
            BigDecimal loanoribalanceamount = entry.getBigDecimal("loanoribalanceamount");// 借款余额
            BigDecimal loanclearoriamount = entry.getBigDecimal("loanclearoriamount");//冲销金额
            // The comparison is strict, so clearing exactly the balance passes. For example, a
            // balance of 500 allows 500 but rejects 500.01. The message has no row number, so two
            // bad lines give two identical messages.
            if (loanclearoriamount.compareTo(loanoribalanceamount) > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("冲销金额不能大于借款余额", "TripReimburseLoanValidator_0", "fi-er-opplugin", new Object[]{}));

            }
        }

            // 校验币别
            DynamicObjectCollection trips = dynamicObject.getDynamicObjectCollection("tripentry");
            // Maps currency id to localized name, used only to name the currency in messages.
            // Repeated ids simply overwrite the same entry.
            Map<String,String> currencyMap=new HashMap<>();
            DynamicObjectCollection loans = dynamicObject.getDynamicObjectCollection("clearloanentry");
            for(DynamicObject loan : loans){//这里的币别取的是借款币别
                DynamicObject loancurrencyObj=loan.getDynamicObject("loancurrency");
                if (loancurrencyObj != null) {
                    String currencyid=loancurrencyObj.getString("id");
                    currencyMap.put(currencyid,loancurrencyObj.getLocaleString("name").getLocaleValue());
                }
            }
            String loanchecktype = dynamicObject.getString("loanchecktype");
            if(loanchecktype!=null && "1".equals(loanchecktype)){
                //借款币别冲销是否按币别隔离
                Map<String,BigDecimal> entryCurrencyAmount=AmountUtils.groupByCurrency(trips,"entryentity","entrycurrency","orientryappamount");
                // Trip totals are summed from entrycurrency and orientryappamount in each trip's
                // entryentity. Loan totals are summed from loancurrency and loanclearoriamount on
                // the clearing lines.
                Map<String,BigDecimal> loanCurrencAmount=AmountUtils.groupByCurrency(loans,"loancurrency","loanclearoriamount");
                for(Map.Entry<String,BigDecimal> entry : loanCurrencAmount.entrySet()){
                    String currency = entry.getKey();
                    BigDecimal amount = loanCurrencAmount.get(currency);
                    // Currencies whose clearing total is zero are skipped, so listing a loan
                    // without clearing anything raises no currency error.
                    if(amount == null || amount.compareTo(BigDecimal.ZERO) == 0){
                        continue;
                    }
                    // Example: with 100 cleared in a currency, no trip expense in that currency
                    // gives the "not reimbursed" error. Trip expenses of 80 give the "exceeds
                    // total" error, and 100 passes.
                    if(entryCurrencyAmount.get(currency) == null){
                        this.addErrorMessage(dataEntity, String.format("%1$s%2$s%3$s", ResManager.loadKDString("差旅明细中未报销“", "TripReimburseLoanValidator_2", "fi-er-opplugin", new Object[]{}),currencyMap.get(currency),ResManager.loadKDString("”，无法冲销。",  "TripReimburseLoanValidator_3", "fi-er-opplugin", new Object[]{})));
                    }else if(amount.compareTo(entryCurrencyAmount.get(currency)) > 0){
                        this.addErrorMessage(dataEntity, String.format("%1$s%2$s%3$s", ResManager.loadKDString("币别",  "TripReimburseLoanValidator_4", "fi-er-opplugin", new Object[]{}),currencyMap.get(currency),ResManager.loadKDString("总冲销金额不能大于该币别总报销金额。",  "TripReimburseLoanValidator_5", "fi-er-opplugin", new Object[]{})));
                    }
                }
            }else{
                // Example: an approved amount of 1000 with a monthly settlement of 200 leaves 800.
                // Clearing totals up to 800 pass; 900 is rejected.
                BigDecimal approveAmount = dynamicObject.getBigDecimal("approveamount");
                BigDecimal monthsettleAmount = dynamicObject.getBigDecimal("monthsettleamount");
                approveAmount=approveAmount.subtract(monthsettleAmount);
                BigDecimal checkLoanAmount = this.getCheckLoanAmount(dynamicObject);
                if(checkLoanAmount.compareTo(approveAmount) > 0){
                    this.addErrorMessage(dataEntity,  ResManager.loadKDString("冲销金额不能大于报销金额。",  "TripReimburseLoanValidator_6", "fi-er-opplugin", new Object[]{}));
                }
            }

    }

    /**
     * Sums loanclearamount over every clearing line, returning zero when there are none. This
     * field differs from loanclearoriamount, which the per-line and per-currency checks use.
     */
    private BigDecimal getCheckLoanAmount(DynamicObject reimburseBill) {
        BigDecimal checkloanamount = BigDecimal.ZERO;
        DynamicObjectCollection clearloanentrys = reimburseBill.getDynamicObjectCollection("clearloanentry");
        if (clearloanentrys.size() > 0) {
            for (DynamicObject entry : clearloanentrys) {
                BigDecimal loanclearoriamount = entry.getBigDecimal("loanclearamount");
                checkloanamount = checkloanamount.add(loanclearoriamount);
            }
        }
        return checkloanamount;
    }

}
