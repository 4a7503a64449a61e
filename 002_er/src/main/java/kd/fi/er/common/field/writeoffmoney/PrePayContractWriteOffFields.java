/*
 * Singleton that points the shared write-off keys at the contract entry. The entry's can-loan
 * amounts, original and local, serve as the approved amounts, and contractwriteoff and
 * contractcurrwriteoff serve as the write-off amounts. The expense amount reuses
 * expeapprovecurramount, the key the daily expense entry uses for its local approved amount.
 */
package kd.fi.er.common.field.writeoffmoney;

public class PrePayContractWriteOffFields extends WriteOffFields {

    private static PrePayContractWriteOffFields instance = new PrePayContractWriteOffFields();

    private PrePayContractWriteOffFields() {
        this.entryKey = "contractentry";
        this.entryCurrencyKey = "contractexpcurrency";
        this.entryExchangerateKey = "contractexpchangerate";
        this.entryQuoteTypeKey = "contractexpquotetype";
        this.approveAmtOriKey = "contractcanloanamount";
        this.approveAmtKey = "concurrcanloanamount";
        this.checkAmtOriKey = "contractwriteoff";
        this.checkAmtKey = "contractcurrwriteoff";
        this.expAmountKey = "expeapprovecurramount";
    }

    public static PrePayContractWriteOffFields getInstance() {
        return instance;
    }
}
