/*
 * Carries the inputs of one quota check as a mutable bean: who is controlled, which expense item
 * and currency, the control dimension, type, method and count, the period, the bills to skip, the
 * bill types that count, and the field keys for reading amounts and currencies.
 * QuotaCtrlModeFactory reads ctrlMode to pick personal or department control. The chosen mode then
 * reads empCtlBill or deptCtlBill and passes the bean on. The trip query reads expenseItemId,
 * currencyId, notInIds and the trip keys, and gets its date period from the control method. Every
 * field starts as null, zero or false except happenDatePeriod, which starts as an empty map.
 */
package kd.fi.er.business.reimamountctl.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 额度控制模型：额度查询、已报销金额查询和额度校验的条件
 */
public class QuotaAmountBO implements Serializable {

    private static final long serialVersionUID = 5838424128061433474L;

    /**
     * 额度控制公司
     */
    private Long companyId;

    /**
     * 控制对象：人员ID或部门ID
     */
    private Long userOrDeptId;

    /**
     * The trip query matches this against the expense item of each trip expense detail.
     */
    private Long expenseItemId;

    /**
     * The trip query requires the field named by tripCurrencyKey to equal this id, with no
     * conversion.
     */
    private Long currencyId;

    /**
     * 控制维度：1 个人，2 部门
     */
    private String ctrlMode;

    /**
     * 控制类型：额度表中无额度时，2 不控制
     */
    private String ctrlType;

    /**
     * 控制方式，费用项目的 reimburseamountctlmethod
     */
    private String ctrlMethod;

    /**
     * 限制报销次数，0 不限
     */
    private int ctrlCount;

    /**
     * 报销年月
     */
    private YearMonth happenDate;

    /**
     * 报销年度
     */
    private Integer happenYear;

    /**
     * 报销日期期间：start、end
     */
    private Map<String, LocalDate> happenDatePeriod = new HashMap<>(2);

    /**
     * 不参与统计的单据
     */
    private List<Long> notInIds;

    /**
     * 个人额度控制的单据类型
     */
    private List<String> empCtlBill;

    /**
     * 部门额度控制的单据类型
     */
    private List<String> deptCtlBill;

    /**
     * A field path of expense bills, set by the caller for their amount queries.
     */
    private String expenseCurrencyKey;

    private String expenseAmountKey;

    /**
     * A field path, not a value: the trip query filters on this path being equal to currencyId.
     */
    private String tripCurrencyKey;

    /**
     * A field path that the trip query both selects and reads back by the same string, so each
     * row's amount comes from this column.
     */
    private String tripAmountKey;

    /**
     * 当月额度是否按释放比例计算
     */
    private boolean isByFreedRatio;

    /**
     * 报表行数据
     */
    private DynamicObject item;

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getUserOrDeptId() {
        return userOrDeptId;
    }

    public void setUserOrDeptId(Long userOrDeptId) {
        this.userOrDeptId = userOrDeptId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCtrlMode() {
        return ctrlMode;
    }

    public void setCtrlMode(String ctrlMode) {
        this.ctrlMode = ctrlMode;
    }

    public String getCtrlType() {
        return ctrlType;
    }

    public void setCtrlType(String ctrlType) {
        this.ctrlType = ctrlType;
    }

    public String getCtrlMethod() {
        return ctrlMethod;
    }

    public void setCtrlMethod(String ctrlMethod) {
        this.ctrlMethod = ctrlMethod;
    }

    /**
     * A primitive int, so it is 0 until set, unlike happenYear, which can be null.
     */
    public int getCtrlCount() {
        return ctrlCount;
    }

    public void setCtrlCount(int ctrlCount) {
        this.ctrlCount = ctrlCount;
    }

    public YearMonth getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(YearMonth happenDate) {
        this.happenDate = happenDate;
    }

    public Integer getHappenYear() {
        return happenYear;
    }

    public void setHappenYear(Integer happenYear) {
        this.happenYear = happenYear;
    }

    public Map<String, LocalDate> getHappenDatePeriod() {
        // Returns the live map, so a caller writing to it changes this bean.
        return happenDatePeriod;
    }

    public void setHappenDatePeriod(Map<String, LocalDate> happenDatePeriod) {
        // Keeps the caller's map itself, so later writes by the caller show through here.
        this.happenDatePeriod = happenDatePeriod;
    }

    /**
     * 以开始日期和结束日期设置期间
     */
    public void setHappenDatePeriod(LocalDate... startAndEnd) {
        // Builds a new map rather than writing into the current one, so a map set earlier through
        // the other setter is left alone. Exactly the first two arguments are used: (a, b) gives
        // start=a and end=b, and extra ones are ignored. Fewer than two arguments throws
        // ArrayIndexOutOfBoundsException.
        Map<String, LocalDate> period = new HashMap<>(2);
        period.put("start", startAndEnd[0]);
        period.put("end", startAndEnd[1]);
        this.happenDatePeriod = period;
    }

    public List<Long> getNotInIds() {
        return notInIds;
    }

    public void setNotInIds(List<Long> notInIds) {
        this.notInIds = notInIds;
    }

    public List<String> getEmpCtlBill() {
        return empCtlBill;
    }

    public void setEmpCtlBill(List<String> empCtlBill) {
        this.empCtlBill = empCtlBill;
    }

    public List<String> getDeptCtlBill() {
        return deptCtlBill;
    }

    public void setDeptCtlBill(List<String> deptCtlBill) {
        this.deptCtlBill = deptCtlBill;
    }

    public String getExpenseCurrencyKey() {
        return expenseCurrencyKey;
    }

    public void setExpenseCurrencyKey(String expenseCurrencyKey) {
        this.expenseCurrencyKey = expenseCurrencyKey;
    }

    public String getExpenseAmountKey() {
        return expenseAmountKey;
    }

    public void setExpenseAmountKey(String expenseAmountKey) {
        this.expenseAmountKey = expenseAmountKey;
    }

    public String getTripCurrencyKey() {
        return tripCurrencyKey;
    }

    public void setTripCurrencyKey(String tripCurrencyKey) {
        this.tripCurrencyKey = tripCurrencyKey;
    }

    public String getTripAmountKey() {
        return tripAmountKey;
    }

    public void setTripAmountKey(String tripAmountKey) {
        this.tripAmountKey = tripAmountKey;
    }

    public boolean getIsByFreedRatio() {
        return isByFreedRatio;
    }

    public void setIsByFreedRatio(boolean isByFreedRatio) {
        this.isByFreedRatio = isByFreedRatio;
    }

    /**
     * The row is stored as given and no getter for it is declared in this class.
     */
    public void setItem(DynamicObject item) {
        this.item = item;
    }
}
