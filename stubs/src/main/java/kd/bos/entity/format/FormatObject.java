// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.format;

public class FormatObject {
    public NumberFormat getNumberFormat() {
        return null;
    }
    public Object getCurrencyFormat() {
        return null;
    }
}
