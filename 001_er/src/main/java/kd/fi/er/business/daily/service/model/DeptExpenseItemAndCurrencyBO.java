/*
 * Immutable key for grouping department quota checks; two keys are equal when all three ids are
 * equal, nulls included, so it can key hash maps and sets.
 */
package kd.fi.er.business.daily.service.model;

import java.util.Objects;

/**
 * 部门额度控制分组: expense item, control currency and controlled department.
 */
public class DeptExpenseItemAndCurrencyBO {

    private final Long expenseItemId;

    private final Long currencyId;

    private final Long deptId;

    public DeptExpenseItemAndCurrencyBO(Long expenseItemId, Long currencyId, Long deptId) {
        this.expenseItemId = expenseItemId;
        this.currencyId = currencyId;
        this.deptId = deptId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Long getDeptId() {
        return deptId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeptExpenseItemAndCurrencyBO)) {
            return false;
        }
        DeptExpenseItemAndCurrencyBO that = (DeptExpenseItemAndCurrencyBO) o;
        // Objects.equals treats two null ids as equal, so keys that lack the same id still fall
        // into one group.
        return Objects.equals(expenseItemId, that.expenseItemId) && Objects.equals(currencyId, that.currencyId)
                && Objects.equals(deptId, that.deptId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three ids that equals compares, so equal keys land in the same bucket.
        return Objects.hash(expenseItemId, currencyId, deptId);
    }
}
