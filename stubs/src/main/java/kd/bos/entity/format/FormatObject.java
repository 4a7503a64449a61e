// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.format;

/** A user's display settings for numbers and amounts. */
public class FormatObject {
    private final NumberFormat numberFormat = new NumberFormat();
    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }
}
