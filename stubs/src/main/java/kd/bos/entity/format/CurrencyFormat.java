// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.format;

/** How amounts are shown: currency symbol and fraction digits. */
public class CurrencyFormat {
    private String currencySymbols = "";
    private int minimumFractionDigits = 2;

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int digits) {
        this.minimumFractionDigits = digits;
    }
}
