// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A reference to a currency. */
public class CurrencyProp extends BasedataProp {
    public CurrencyProp() {
    }
}
