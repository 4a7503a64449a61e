/*
 * Base class for singletons that describe where a bill's expense entry keeps its currency, quote
 * type, exchange rate and approved amounts. Subclasses set these public keys in their
 * constructors.
 */
package kd.fi.er.common.field.expenseentry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;

public abstract class ExpenseEntryFields {
    public String entryKey;
    public String currencyKey;
    public String quoteType;
    public String entryExchangerateKey;
    public String oriApproveAmtKey;
    public String curApproveAmtKey;



    public boolean isTripExpenseEntry() {
        return false;
    }

    /**
     * Reads every public field by reflection, including any that a subclass adds, and converts
     * each value with String.valueOf, so an unset key becomes the text "null". Any reflection
     * failure is rethrown as KDException.
     */
    public final List<String> getAllFiedName() {
        List<String> ret = new ArrayList<>(12);
        Field[] fields = getClass().getFields();

        try {
            for(Field field: fields) {
                ret.add(String.valueOf(field.get(this)));
            }
        } catch (Exception e) {
            throw new KDException(e,null,new Object[0]);
        }

        return ret;
    }

}
