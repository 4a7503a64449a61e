/*
 * Immutable holder that pairs an expense item with its reimbursed and standard amounts for a
 * standard check. Values are stored as given, with no null or range checks.
 */
package kd.fi.er.business.tripstd.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅报销费用明细的标准校验项：费用项目、报销金额和标准金额
 */
public class TripReimEntryValidateItem {

    private final DynamicObject tripExpenseItem;

    private final BigDecimal reimAmount;

    private final BigDecimal stdAmount;

    public TripReimEntryValidateItem(DynamicObject tripExpenseItem, BigDecimal reimAmount, BigDecimal stdAmount) {
        this.tripExpenseItem = tripExpenseItem;
        this.reimAmount = reimAmount;
        this.stdAmount = stdAmount;
    }

    public DynamicObject getTripExpenseItem() {
        return tripExpenseItem;
    }

    public BigDecimal getReimAmount() {
        return reimAmount;
    }

    public BigDecimal getStdAmount() {
        return stdAmount;
    }
}
