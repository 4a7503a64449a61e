/*
 * One shared instance names the keys of the contractentry entry: currency, exchange rate, quote
 * type, and the writable and written-off contract amounts in original and local currency.
 */
package kd.fi.er.common.field.writeoffmoney;

/**
 * The public reimbursement bill writes off its related contracts.
 */
public class PublicContractWriteOffFields extends WriteOffFields {

    private static final PublicContractWriteOffFields instance = new PublicContractWriteOffFields();

    /**
     * No head payment key or loan-clear key is set, so those inherited fields stay null for this
     * bill.
     */
    private PublicContractWriteOffFields() {
        this.entryKey = "contractentry";
        this.entryCurrencyKey = "contractexpcurrency";
        this.entryExchangerateKey = "contractexpchangerate";
        this.entryQuoteTypeKey = "contractexpquotetype";
        this.approveAmtOriKey = "contractcanamount";
        this.approveAmtKey = "contractcurrcanamount";
        this.checkAmtOriKey = "contractwriteoff";
        this.checkAmtKey = "contractcurrwriteoff";
        this.expAmountKey = "expeapprovecurramount";
    }

    public static PublicContractWriteOffFields getInstance() {
        return instance;
    }
}
