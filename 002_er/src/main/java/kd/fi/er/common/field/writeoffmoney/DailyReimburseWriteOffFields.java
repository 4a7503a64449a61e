/*
 * One shared instance names the keys of the writeoffmoney entry, with its loan amounts in original
 * and local currency, plus the head payment key payamount.
 */
package kd.fi.er.common.field.writeoffmoney;

public class DailyReimburseWriteOffFields extends WriteOffFields {

    private static final DailyReimburseWriteOffFields instance = new DailyReimburseWriteOffFields();

    private DailyReimburseWriteOffFields() {
        this.entryKey = "writeoffmoney";
        this.entryCurrencyKey = "loancurrency";
        this.entryExchangerateKey = "loanexchangerate";
        this.entryQuoteTypeKey = "writeoffquotetype";
        this.approveAmtOriKey = "loanamount";
        this.approveAmtKey = "currloanamount";
        this.checkAmtOriKey = "accloanamount";
        this.checkAmtKey = "curraccloanamount";
        this.expAmountKey = "expeapprovecurramount";
        this.encashAmtKey = "payamount";
        // The clear-loan entry and its currency key are the same as the write-off entry and its
        // currency, writeoffmoney and loancurrency.
        this.loanClearKey = "writeoffmoney";
        this.loanClearCurrencyKey = "loancurrency";
    }

    public static DailyReimburseWriteOffFields getInstance() {
        return instance;
    }
}
