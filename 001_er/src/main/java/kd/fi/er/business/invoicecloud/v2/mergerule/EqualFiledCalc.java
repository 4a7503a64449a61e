/*
 * Maps a configured rule key to a function that reads one field of an invoice line
 * (InvoiceItemEntryBO) and renders it as a String, so two lines can be compared by their rendered
 * values. Each constant pairs its key with that function, and getFiledValue applies it to one
 * item. A static map built from values() lets of(key) find the constant for a key string.
 */
package kd.fi.er.business.invoicecloud.v2.mergerule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang.time.DateFormatUtils;

public enum EqualFiledCalc {

    INVOICE_EQUAL("invoiceequal", item -> item.getInvoiceEntryBO().getSerialNo()),
    GOODCODE_EQUAL("goodcodeequal", item -> item.getGoodsCode()),
    GOODNAME_EQUAL("goodnameequal", item ->  item.getGootsName()),
    /**
     * The rate is scaled to a whole percent with banker's rounding, e.g. 0.13 gives 13.00 and then
     * "13", while 0.125 gives 12.5 and rounds to the even "12".
     */
    TAXRATE_EQUAL("taxrateequal", item -> item.getTaxRate().multiply(BigDecimal.valueOf(100)).setScale(0,RoundingMode.HALF_EVEN).toString()),
    TAXNUM_EQUAL("taxnumequal", item -> item.getInvoiceEntryBO().getBuyerTaxNo()),
    BUYER_NAME_EQUAL("buyernameequal", item -> item.getInvoiceEntryBO().getBuyerOrgName()),
    SALER_NAME_EQUAL("salernameequal", item -> item.getInvoiceEntryBO().getMakeOutCompanyName()),
    PASSENGER_EQUAL("passengerequal", item -> item.getInvoiceEntryBO().getPassengerName()),
    /**
     * A missing expense item renders as "0", so it compares equal to any item whose id is 0.
     */
    ITEM_EQUAL("itemequal",item->item.getExpenseItemId() == null ? "0" : item.getExpenseItemId().toString()),
    INVOICEDATE_EQUAL("invoicedateequal", item -> {
        Date invoiceDate = item.getInvoiceEntryBO().getInvoiceDate();
        // Only year and month are kept, so dates in the same month give equal values; a null date
        // renders as the literal "null".
        return invoiceDate != null ? DateFormatUtils.format(invoiceDate, "yyyy-MM") : "null";
    }),
    INVOICEDATEDETAIL_EQUAL("invoicedatedetailequal", item -> {
        Date invoiceDate = item.getInvoiceEntryBO().getInvoiceDate();
        return invoiceDate != null ? DateFormatUtils.format(invoiceDate, "yyyy-MM-dd") : "null";
    }),
    /**
     * A global config switch picks which offset flag is compared, so both items are read from the
     * same flag.
     */
    OFFSET_EQUAL("offsetequal", item -> ErStdConfig.getInvoicesCredits()?String.valueOf(item.getIsOffset()):String.valueOf(item.getInvoiceCloudOffset())),
    FROM_EQUAL("fromequal", item -> item.getInvoiceEntryBO().getFrom()),
    TO_EQUAL("toequal", item -> item.getInvoiceEntryBO().getTo()),
    AMOUNT_EQUAL("amountequal", item -> item.getTotalAmount().toString()),
    SEATGRADE_EQUAL("seatgradequal", item -> item.getInvoiceEntryBO().getSeatGrade());

    private String key;
    private Function<InvoiceItemEntryBO, String> func;

    EqualFiledCalc(String key, Function<InvoiceItemEntryBO, String> func) {
        this.key = key;
        this.func = func;
    }

    public String getFiledValue(InvoiceItemEntryBO  invoiceItemEntryBO) {
        return func.apply(invoiceItemEntryBO);
    }

    /**
     * Enum constants are created before static fields and blocks, so values() is complete when the
     * loop below fills this map.
     */
    private static final Map<String, EqualFiledCalc> keyToValue = new HashMap<>();

    static {
        for(EqualFiledCalc calc : values()){
            keyToValue.put(calc.key,calc);
        }
    }

    /**
     * Returns null for a key that no constant registered.
     */
    public static EqualFiledCalc of(String key){
        return keyToValue.get(key);
    }

}
