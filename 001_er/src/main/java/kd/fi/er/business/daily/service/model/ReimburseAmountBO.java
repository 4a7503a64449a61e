package kd.fi.er.business.daily.service.model;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * 报销金额: an amount of a bill charged against a quota, with its happen date and control currency.
 */
public class ReimburseAmountBO {

    /**
     * 费用发生日期
     */
    private LocalDate happenDate;

    /**
     * 报销金额(控制币别)
     */
    private BigDecimal amount;

    /**
     * 控制币别
     */
    private Long currencyId;

    /**
     * This constructor leaves every field null. currencyId has no setter, so it stays null on
     * objects built this way.
     */
    public ReimburseAmountBO() {
    }

    /**
     * amount is expressed in the currency named by currencyId.
     */
    public ReimburseAmountBO(LocalDate happenDate, BigDecimal amount, Long currencyId) {
        this.happenDate = happenDate;
        this.amount = amount;
        this.currencyId = currencyId;
    }

    public LocalDate getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(LocalDate happenDate) {
        this.happenDate = happenDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getCurrencyId() {
        return currencyId;
    }
}
