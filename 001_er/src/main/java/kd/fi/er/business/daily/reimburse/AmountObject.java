/*
 * Value holder with two construction paths. The two-amount constructor leaves currcyId null and
 * keeps the default rate of 1 and quote type "0". The grouping constructor leaves currAmount at
 * zero, to be filled later through setCurrAmount.
 */
package kd.fi.er.business.daily.reimburse;

import java.math.BigDecimal;

/**
 * An amount in original and in local currency; when grouped by currency it also keeps the
 * currency id, exchange rate and quote type of the group.
 */
public class AmountObject {

    private String currcyId;

    /**
     * Zero only until a constructor runs; both constructors overwrite it with their argument, so a
     * null passed in stays null.
     */
    private BigDecimal orgiAmount = BigDecimal.ZERO;

    private BigDecimal currAmount = BigDecimal.ZERO;

    private BigDecimal exchangeRate = BigDecimal.ONE;

    private String quoteType = "0";

    public AmountObject(BigDecimal orgiAmount, BigDecimal currAmount) {
        this.orgiAmount = orgiAmount;
        this.currAmount = currAmount;
    }

    public AmountObject(String currcyId, BigDecimal orgiAmount, BigDecimal exchangeRate, String quoteType) {
        this.currcyId = currcyId;
        this.orgiAmount = orgiAmount;
        this.exchangeRate = exchangeRate;
        this.quoteType = quoteType;
    }

    public String getCurrcyId() {
        return currcyId;
    }

    public BigDecimal getOrgiAmount() {
        return orgiAmount;
    }

    public void setOrgiAmount(BigDecimal orgiAmount) {
        this.orgiAmount = orgiAmount;
    }

    public BigDecimal getCurrAmount() {
        return currAmount;
    }

    public void setCurrAmount(BigDecimal currAmount) {
        this.currAmount = currAmount;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public String getQuoteType() {
        return quoteType;
    }
}
