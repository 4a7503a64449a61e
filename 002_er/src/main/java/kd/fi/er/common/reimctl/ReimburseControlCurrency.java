package kd.fi.er.common.reimctl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 报销额度控制币别 (parameters personctlcurrency / deptctlcurrency): "0" controls in each expense
 * row's own currency with its original-currency approved amount, any other value in the bill's
 * base currency with the base-currency approved amount.
 */
public enum ReimburseControlCurrency {

    /** 原币 */
    OriCurrency("expenseentryentity.entrycurrency", "expeapproveamount"),
    /** 本位币 */
    BaseCurrency("currency", "expeapprovecurramount");

    private static final String EXPENSE_ENTRY = "expenseentryentity";

    private final String currencyFieldKey;

    private final String amountKey;

    ReimburseControlCurrency(String currencyFieldKey, String amountKey) {
        this.currencyFieldKey = currencyFieldKey;
        this.amountKey = amountKey;
    }

    /**
     * @param ctlCurrency the parameter value
     */
    public static ReimburseControlCurrency of(String ctlCurrency) {
        // Only exactly "0" selects the original currency. Null, empty or any other value gives the
        // base currency.
        return "0".equals(ctlCurrency) ? OriCurrency : BaseCurrency;
    }

    /**
     * The filter of the reimbursement bill's rows in the control currency.
     */
    public QFilter getCurrencyQFilter(Long currencyId) {
        // For OriCurrency the filter is on the expense row's currency; for BaseCurrency it is on
        // the bill head's currency.
        return new QFilter(currencyFieldKey, "=", currencyId);
    }

    /**
     * The approved amount of an expense row, as a select path of the reimbursement bill.
     */
    public String getAmountFieldKey() {
        // Example: OriCurrency gives "expenseentryentity.expeapproveamount".
        return EXPENSE_ENTRY + "." + amountKey;
    }

    /**
     * The approved amount of an expense row in the control currency.
     */
    public BigDecimal getAmount(DynamicObject expenseEntry) {
        // The amount is read by its bare key, so the object must be an expense row, not the bill.
        // A null amount counts as zero.
        BigDecimal amount = expenseEntry.getBigDecimal(amountKey);
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
