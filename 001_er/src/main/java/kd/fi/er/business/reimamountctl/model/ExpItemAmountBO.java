/*
 * Carries the reimbursed amount of one expense row, with its happen date and currency, as a value
 * that is fixed at construction and read through getters.
 */
package kd.fi.er.business.reimamountctl.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * 单据一行费用的报销金额：发生日期、金额、币别
 */
public class ExpItemAmountBO implements Serializable {

    private static final long serialVersionUID = -2211876457307462861L;

    private LocalDate happenDate;

    private BigDecimal amount;

    private Long currencyId;

    /**
     * Nothing is checked, so a null date, amount or currency is stored as given.
     */
    public ExpItemAmountBO(LocalDate happenDate, BigDecimal amount, Long currencyId) {
        this.happenDate = happenDate;
        this.amount = amount;
        this.currencyId = currencyId;
    }

    public LocalDate getHappenDate() {
        return happenDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Long getCurrencyId() {
        return currencyId;
    }
}
