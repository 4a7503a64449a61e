/*
 * Checks a reimbursement bill's write-off rows, then its pay amount. Each row is compared against
 * its loan balance in both the original and the base currency. A row that is over in either
 * currency gets one message naming its loan bill number. A negative pay amount then adds a single
 * bill-level error. Bills without write-off rows are skipped entirely, including the pay amount
 * check.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 报销单提交校验冲借款信息：每行冲销金额不能大于借款余额，冲借款金额之和不能大于报销金额(付现金额不能为负)。
 */
public class ReimbWrLoanEntryForPayableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection writeOffEntrys = bill.getDynamicObjectCollection("writeoffmoney");
            if (writeOffEntrys == null || writeOffEntrys.isEmpty()) {
                continue;
            }
            // 冲销金额(原币、本位币)不能超过借款余额
            for (DynamicObject writeOffEntry : writeOffEntrys) {
                // The || stops at the first currency found over, so a row is reported once even
                // when it is over in both currencies.
                if (isOver(writeOffEntry, "accloanamount", "loanamount")
                        || isOver(writeOffEntry, "curraccloanamount", "currloanamount")) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("借款单“%1$s”的冲销金额不能大于借款余额。",
                            "ReimbWrLoanEntryForPayableValidator_0", "fi-er-opplugin"), writeOffEntry.getString("loanbillnov1")));
                }
            }
            BigDecimal payAmount = bill.getBigDecimal("payamount");
            // A null pay amount is not an error here.
            if (payAmount != null && payAmount.compareTo(BigDecimal.ZERO) < 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("核销借款金额之和不能大于费用明细的报销金额之和", "ReimbWrLoanEntryForPayableValidator_1", "fi-er-opplugin"));
            }
        }
    }

    /**
     * Only an amount strictly above the balance counts, so equal amounts pass, and a missing
     * amount or balance never counts as over. For example, 120 written off against a balance of
     * 100 is over.
     */
    private boolean isOver(DynamicObject writeOffEntry, String amountKey, String balanceKey) {
        BigDecimal amount = writeOffEntry.getBigDecimal(amountKey);
        BigDecimal balance = writeOffEntry.getBigDecimal(balanceKey);
        return amount != null && balance != null && amount.compareTo(balance) > 0;
    }
}
