/*
 * Compares a reimbursement bill's pay amount with its account rows. Bills with a null or negative
 * pay amount are skipped. With no rows, only a non-zero pay amount is an error. Otherwise the
 * receive amounts are summed, dropping nulls, and the sum must equal the pay amount exactly.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 报销单提交校验收款信息：收款信息分录累计金额须等于付现金额；付现金额不为0时必须填写收款信息。
 * 付现金额为负(冲借款超出报销金额)时由核销借款校验提示，这里不再校验。
 */
public class ReimbAccEntryForPayableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            BigDecimal payAmount = bill.getBigDecimal("payamount");
            if (payAmount == null || payAmount.compareTo(BigDecimal.ZERO) < 0) {
                continue;
            }
            DynamicObjectCollection accountEntrys = bill.getDynamicObjectCollection("accountentry");
            if (accountEntrys.isEmpty()) {
                // A zero pay amount needs no account rows.
                if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写收款信息", "ReimbAccEntryForPayableValidator_0", "fi-er-opplugin"));
                }
                continue;
            }
            // Null receive amounts count as nothing, and reduce starts from zero, so the sum is
            // never null.
            BigDecimal accountAmount = accountEntrys.stream()
                    .map(entry -> entry.getBigDecimal("receiveamount"))
                    .filter(amount -> amount != null)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // For example, pay 500 with rows of 200 and 300 passes, while rows of 200 and 200 sum
            // to 400 and fail. compareTo ignores scale, so 500.00 matches 500.
            if (accountAmount.compareTo(payAmount) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款信息分录累计金额不等于付现金额。", "ReimbAccEntryForPayableValidator_1", "fi-er-opplugin"));
            }
        }
    }
}
