/*
 * An immutable key that groups quota control by expense item, control currency and reimburser. Its
 * equals and hashCode use all three ids, so it can serve as a HashMap key or a Set element. Two
 * keys built from the same three ids are interchangeable.
 */
package kd.fi.er.business.daily.service.model;

import java.util.Objects;

/**
 * 个人额度控制分组: expense item, control currency and reimburser.
 */
public class ExpenseItemAndCurrencyBO {

    private final Long expenseItemId;

    private final Long currencyId;

    private final Long reimburseUserId;

    /**
     * Any id may be null. Nulls take part in equality, and a null matches only another null.
     */
    public ExpenseItemAndCurrencyBO(Long expenseItemId, Long currencyId, Long reimburseUserId) {
        this.expenseItemId = expenseItemId;
        this.currencyId = currencyId;
        this.reimburseUserId = reimburseUserId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Long getReimburseUserId() {
        return reimburseUserId;
    }

    /**
     * Uses instanceof rather than a class comparison, so a subclass instance with the same three
     * ids also counts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExpenseItemAndCurrencyBO)) {
            return false;
        }
        ExpenseItemAndCurrencyBO that = (ExpenseItemAndCurrencyBO) o;
        // Objects.equals compares the boxed Long values rather than references. Keys with ids (1,
        // 2, 3) and (1L, 2L, 3L) are therefore equal, even when the Long objects are distinct.
        return Objects.equals(expenseItemId, that.expenseItemId) && Objects.equals(currencyId, that.currencyId)
                && Objects.equals(reimburseUserId, that.reimburseUserId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal keys always land in the same
        // hash bucket.
        return Objects.hash(expenseItemId, currencyId, reimburseUserId);
    }
}
