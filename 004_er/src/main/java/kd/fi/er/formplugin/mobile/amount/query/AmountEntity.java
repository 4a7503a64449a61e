/*
 * Every quota value, label, id and type is fixed once by the constructor; only ctlcount and the
 * two month lists change afterwards. The month lists start empty, are never replaced and only grow
 * through the add methods, and their getters hand out those same list objects. toString prints the
 * ids, type, amounts and month lists but none of the labels or the image url.
 */
package kd.fi.er.formplugin.mobile.amount.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the mobile quota query: an expense item's quota in one currency, for a person or a
 * department, with the labels it is shown under and, for monthly and quarterly quotas, the months
 * or quarters still reimbursable this year and last year.
 */
public class AmountEntity {

    private final String expenseimgurl;
    private final Long expenseid;
    private final Long currencyid;
    private final String expensenamelab;
    private final String controlmethodlab;
    private final String controlmethod;
    private final String balancelab;
    private final BigDecimal balanceamount;
    private final String usedlabe;
    private final BigDecimal usedamount;
    private final String yeartotallab;
    private final BigDecimal yeartotalamount;
    /** 1 个人额度，2 部门额度 */
    private final String amounttype;
    private final Long deptId;
    /**
     * The only scalar field with a setter; it stays null until setCtlcount is called and nothing
     * else in this class reads it except toString.
     */
    private Integer ctlcount;
    /**
     * Created empty with the object and never reassigned, so the getter never returns null even
     * when no months were added.
     */
    private final List<String> lastyearmonths = new ArrayList<>();
    private final List<String> thisyearmonths = new ArrayList<>();

    /**
     * Stores every argument as given: no null checks and no copies, so the BigDecimal amounts and
     * ids keep whatever value, including null, the caller passed.
     */
    public AmountEntity(String expenseimgurl, Long expenseid, Long currencyid, String expensenamelab, String controlmethodlab,
                        String controlmethod, String balancelab, BigDecimal balanceamount, String usedlabe, BigDecimal usedamount,
                        String yeartotallab, BigDecimal yeartotalamount, String amounttype, Long deptId) {
        this.expenseimgurl = expenseimgurl;
        this.expenseid = expenseid;
        this.currencyid = currencyid;
        this.expensenamelab = expensenamelab;
        this.controlmethodlab = controlmethodlab;
        this.controlmethod = controlmethod;
        this.balancelab = balancelab;
        this.balanceamount = balanceamount;
        this.usedlabe = usedlabe;
        this.usedamount = usedamount;
        this.yeartotallab = yeartotallab;
        this.yeartotalamount = yeartotalamount;
        this.amounttype = amounttype;
        this.deptId = deptId;
    }

    /**
     * Appends in the given order and keeps duplicates, so calling it twice with the same months
     * lists them twice; a null argument makes addAll throw a NullPointerException.
     */
    public void addLastyearmonths(List<String> months) {
        lastyearmonths.addAll(months);
    }

    public void addThisyearmonths(List<String> months) {
        thisyearmonths.addAll(months);
    }

    public void setCtlcount(Integer ctlcount) {
        this.ctlcount = ctlcount;
    }

    public String getExpenseimgurl() {
        return expenseimgurl;
    }

    public Long getExpenseid() {
        return expenseid;
    }

    public Long getCurrencyid() {
        return currencyid;
    }

    public String getExpensenamelab() {
        return expensenamelab;
    }

    public String getControlmethodlab() {
        return controlmethodlab;
    }

    public String getControlmethod() {
        return controlmethod;
    }

    public String getBalancelab() {
        return balancelab;
    }

    public BigDecimal getBalanceamount() {
        return balanceamount;
    }

    public String getUsedlabe() {
        return usedlabe;
    }

    public BigDecimal getUsedamount() {
        return usedamount;
    }

    public String getYeartotallab() {
        return yeartotallab;
    }

    public BigDecimal getYeartotalamount() {
        return yeartotalamount;
    }

    public String getAmounttype() {
        return amounttype;
    }

    public Long getDeptId() {
        return deptId;
    }

    /**
     * Returns the internal list itself, not a copy, so a caller that adds to or clears it changes
     * this row and what toString prints.
     */
    public List<String> getLastyearmonths() {
        return lastyearmonths;
    }

    public List<String> getThisyearmonths() {
        return thisyearmonths;
    }

    /**
     * Labels and the image url are left out, so two rows that differ only in display text print
     * the same.
     */
    @Override
    public String toString() {
        return "AmountEntity{expenseid=" + expenseid + ", currencyid=" + currencyid + ", controlmethod=" + controlmethod
                + ", amounttype=" + amounttype + ", deptId=" + deptId + ", balanceamount=" + balanceamount
                + ", usedamount=" + usedamount + ", yeartotalamount=" + yeartotalamount + ", ctlcount=" + ctlcount
                + ", lastyearmonths=" + lastyearmonths + ", thisyearmonths=" + thisyearmonths + '}';
    }
}
