/*
 * One shared instance names the keys of the projectentryentity entry: its currency, exchange rate
 * and quote type, and the writable and written-off amounts in original and local currency.
 */
package kd.fi.er.common.field.writeoffmoney;

/**
 * The contract bill writes off the payment plans of its related projects.
 */
public class ContractProjectWriteOffFields extends WriteOffFields {

    private static final ContractProjectWriteOffFields instance = new ContractProjectWriteOffFields();

    /**
     * Sets no head payment key and no loan-clear keys, so those inherited fields stay null for
     * this bill.
     */
    private ContractProjectWriteOffFields() {
        this.entryKey = "projectentryentity";
        this.entryCurrencyKey = "projectcurrency";
        this.entryExchangerateKey = "projectchangerate";
        this.entryQuoteTypeKey = "projectquotetype";
        this.approveAmtOriKey = "oriprojectcanamount";
        this.approveAmtKey = "projectcanamount";
        this.checkAmtOriKey = "oriprojectwriteoffamount";
        this.checkAmtKey = "projectwriteoffamount";
        this.expAmountKey = "expeapprovecurramount";
    }

    public static ContractProjectWriteOffFields getInstance() {
        return instance;
    }
}
