/*
 * Checks each loan bill's account rows against its approved amount in a single pass over the rows.
 * With no rows, only a non-zero approved amount is an error. Otherwise the receive amounts are
 * summed, skipping nulls, and the 1-based indexes of rows with a disabled bank are collected. A
 * bill can get both the sum error and the bank error.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 借款单提交校验：收款信息分录累计金额须等于借款金额，且收款信息中的开户银行不能被禁用。
 */
public class LoanBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            BigDecimal approveAmount = bill.getBigDecimal("approveamount");
            DynamicObjectCollection accountEntrys = bill.getDynamicObjectCollection("accountentry");
            // An empty account entry with a null or zero approved amount passes with no further
            // checks.
            if (accountEntrys.isEmpty()) {
                if (approveAmount != null && approveAmount.compareTo(BigDecimal.ZERO) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写收款信息", "LoanBillSubmitValidator_0", "fi-er-opplugin"));
                }
                continue;
            }
            BigDecimal accountAmount = BigDecimal.ZERO;
            List<Integer> indexs = new ArrayList<>();
            int index = 1;
            for (DynamicObject accountEntry : accountEntrys) {
                BigDecimal receiveAmount = accountEntry.getBigDecimal("receiveamount");
                if (receiveAmount != null) {
                    accountAmount = accountAmount.add(receiveAmount);
                }
                DynamicObject payerbank = accountEntry.getDynamicObject("payerbank");
                if (payerbank != null && !payerbank.getBoolean("enable")) {
                    // 被禁用
                    indexs.add(index);
                }
                index++;
            }
            // A null approved amount always fails here. For example, approved 1000 with rows of
            // 600 and 300 sums to 900 and fails; compareTo ignores scale, so 1000.00 matches 1000.
            if (approveAmount == null || accountAmount.compareTo(approveAmount) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款信息分录累计金额不等于借款金额。", "LoanBillSubmitValidator_1", "fi-er-opplugin"));
            }
            if (!indexs.isEmpty()) {
                // [2, 4] becomes "2，4" by the same cleanup as above before it fills the %s.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款信息第%s行中的开户银行已被禁用。", "LoanBillSubmitValidator_2", "fi-er-opplugin",
                        indexs.toString().replaceAll("[^\\d|,]", "").replaceAll(",", "，")));
            }
        }
    }
}
