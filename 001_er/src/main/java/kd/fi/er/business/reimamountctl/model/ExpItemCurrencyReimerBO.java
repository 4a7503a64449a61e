/*
 * Value object keyed by an expense item, a currency and a user-or-department id, with a count
 * carried alongside. Equality and hashing use only the three ids, so as a map or set key it treats
 * objects that differ only in expItemSize as the same entry.
 */
package kd.fi.er.business.reimamountctl.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * 费用类型的,币种和申请人,具体单据报销单行的唯一性
 */
public class ExpItemCurrencyReimerBO implements Serializable {
    private Long expItemId;
    private Long currencyId;
    private Long userOrDeptId;
    /**
     * Starts at 1 for objects made with the no-arg constructor. The four-argument constructor
     * overwrites it with whatever is passed, including null. It plays no part in equals or
     * hashCode.
     */
    private Integer expItemSize=1;

    public ExpItemCurrencyReimerBO() {
    }


    public ExpItemCurrencyReimerBO(Long expItemId, Long currencyId, Long userOrDeptId, Integer expItemSize) {
        this.expItemId = expItemId;
        this.currencyId = currencyId;
        this.userOrDeptId = userOrDeptId;
        this.expItemSize = expItemSize;
    }

    public Integer getExpItemSize() {
        return expItemSize;
    }

    public void setExpItemSize(Integer expItemSize) {
        this.expItemSize = expItemSize;
    }

    public Long getExpItemId() {
        return expItemId;
    }

    public void setExpItemId(Long expItemId) {
        this.expItemId = expItemId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getUserOrDeptId() {
        return userOrDeptId;
    }

    public void setUserOrDeptId(Long userOrDeptId) {
        this.userOrDeptId = userOrDeptId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExpItemCurrencyReimerBO that = (ExpItemCurrencyReimerBO) o;
        return Objects.equals(expItemId, that.expItemId) &&
                Objects.equals(currencyId, that.currencyId) &&
                Objects.equals(userOrDeptId, that.userOrDeptId);
    }

    /**
     * Hashes the same three ids that equals compares, so equal objects get equal hashes. Changing
     * any of these ids while the object is held in a HashMap or HashSet leaves it filed under its
     * old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(expItemId, currencyId, userOrDeptId);
    }
}
