package kd.fi.er.common.field.writeoffmoney;

/**
 * Field keys of a bill's write-off entry and of the amounts it writes off. Subclasses are
 * singletons that only assign the keys in their constructor.
 */
public abstract class WriteOffFields {
    /** 核销分录 */
    public String entryKey;
    /** 核销分录币别 */
    public String entryCurrencyKey;
    /** 核销分录汇率 */
    public String entryExchangerateKey;
    /** 核销分录报价方式 */
    public String entryQuoteTypeKey;
    /** 可核销金额(原币) */
    public String approveAmtOriKey;
    /** 可核销金额(本位币) */
    public String approveAmtKey;
    /** 核销金额(原币) */
    public String checkAmtOriKey;
    /** 核销金额(本位币) */
    public String checkAmtKey;
    /** 费用明细报销金额(本位币) */
    public String expAmountKey;
    /** 单头付款金额 */
    public String encashAmtKey;
    /** 冲借款分录 */
    public String loanClearKey;
    /** 冲借款分录币别 */
    public String loanClearCurrencyKey;
}
