package kd.fi.er.business.amount.control;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 额度释放: how much of a month's quota is released by a day of the month, from the release rule
 * (er_amountfreed) of an org and expense item.
 */
public interface AmountFreedService {

    /**
     * @param day 月内日期, 31 for the last day of any month
     * @return the released ratio, 0 to 1
     */
    BigDecimal getHaveFreededAmount(int day, Long orgId, Long expenseItemId);

    /**
     * The released ratio as of today.
     */
    BigDecimal getHaveFreededAmount(Long orgId, Long expenseItemId);

    /**
     * @return the release rule that applies, null when none
     */
    DynamicObject getAmountFreed(Long orgId, Long expenseItemId);
}
