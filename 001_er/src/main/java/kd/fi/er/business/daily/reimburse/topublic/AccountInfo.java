package kd.fi.er.business.daily.reimburse.topublic;

/**
 * A bank account of a payee: account number and name, the bank and currency ids, and whether it is
 * the payee's default account.
 */
public class AccountInfo {

    private String account;

    private String accountName;

    /**
     * Bank and currency are held as Object and stored as given, without conversion.
     */
    private Object beBank;

    private Object currency;

    /**
     * This is false until set, so a new account is not the default.
     */
    private boolean isDefault;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public Object getBeBank() {
        return beBank;
    }

    public void setBeBank(Object beBank) {
        this.beBank = beBank;
    }

    public Object getCurrency() {
        return currency;
    }

    public void setCurrency(Object currency) {
        this.currency = currency;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * With isDefault and setDefault as accessors, the JavaBeans property name is "default".
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
