/*
 * Carries the outcome of a reimbursement quota check: whether the claim is over, the quota total
 * and remaining balance, the currency, the expense item, the period and the employee or department
 * name. isInTable records whether a control row existed, and selfMsg holds an optional custom
 * message. getOverDesc turns an over-limit result into a localized sentence. To do that it looks
 * up the expense item name and builds a CurrencyBO for the name and precision. It then rounds the
 * amounts and derives the amount already reimbursed as total minus balance.
 */
package kd.fi.er.business.daily.service.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class ReimburseAmountControlResultBO implements Serializable {

	private static final long serialVersionUID = -1877158728709230038L;

	/**
	 * 是否预算超规
	 */
	private boolean isOver;
	
	/**
	 * 预算总额
	 */
	private BigDecimal totalAmount;
	
	/**
	 * 可用额度（控制对象所带有的）
	 */
	private BigDecimal balanceAmount;
	
	/**
	 * 币种
	 */
	private Long currencyId;
	
	/**
	 * 费用项目
	 */
	private Long expenseItemId;
	
	/**
	 * 报销控制期间
	 */
	private String reimbursePeriod;
	
	/*
	 * 员工 | 部门名称
	 */
	private String reimUserOrDeptName;
	/**
	 * 是否配置报销控制
	 */
	private boolean isInTable;
	
	/**
	 * 自定义提示信息
	 */
	private String selfMsg;
	
	/**
	 * Leaves isInTable false and every amount and id null. Before setOver(true), callers must set
	 * totalAmount, balanceAmount, currencyId and expenseItemId, because getOverDesc dereferences
	 * them all.
	 */
	public ReimburseAmountControlResultBO() {
		
	}
	
	public ReimburseAmountControlResultBO(boolean isOver, BigDecimal totalAmount, BigDecimal balanceAmount, Long currencyId, Long expenseItemId, String reimbursePeriod, String reimUserOrDeptName) {
		this.isOver = isOver;
		this.totalAmount = totalAmount;
		this.balanceAmount = balanceAmount;
		this.currencyId = currencyId;
		this.expenseItemId = expenseItemId;
		this.reimbursePeriod = reimbursePeriod;
		this.reimUserOrDeptName = reimUserOrDeptName;
		// Only this constructor marks a control entry as present. With the no-arg constructor
		// isInTable stays false, and getOverDesc then appends the no-quota notice.
		this.isInTable = true;
	}
	
	public boolean isOver() {
		return isOver;
	}

	public void setOver(boolean isOver) {
		this.isOver = isOver;
	}

	public BigDecimal getBalanceAmount() {
		return balanceAmount;
	}

	public void setBalanceAmount(BigDecimal balanceAmount) {
		this.balanceAmount = balanceAmount;
	}

	public BigDecimal getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public Long getExpenseItemId() {
		return expenseItemId;
	}

	public void setExpenseItemId(Long expenseItemId) {
		this.expenseItemId = expenseItemId;
	}

	public String getReimbursePeriod() {
		return reimbursePeriod;
	}
	
	public String getReimUserOrDeptName() {
		return reimUserOrDeptName;
	}

	public void setReimUserOrDeptName(String reimUserOrDeptName) {
		this.reimUserOrDeptName = reimUserOrDeptName;
	}

	public void setReimbursePeriod(String reimbursePeriod) {
		this.reimbursePeriod = reimbursePeriod;
	}
	
	/**
	 * Static, so callers can show the missing-quota notice on its own; getOverDesc also appends
	 * it, after a Chinese comma, when isInTable is false.
	 */
	public static String getNoQuotaMsg() {
		return ResManager.loadKDString("未查询到额度数据，请先维护额度。", "ReimburseAmountControlResultBO_3", "fi-er-business", new Object[] {});
	}
	
	public String getOverDesc() {
		// Returns an empty string rather than null when within quota, so callers can concatenate
		// the result directly, and no lookups run in that case.
		if (!this.isOver)
			return "";
		// Placeholder order is: 1 user or department name, 2 expense item name, 3 currency name, 4
		// total amount, 5 reimbursed amount, 6 balance clamped at zero, 7 the optional no-quota
		// notice (empty when a control row exists).
		String overDesc, template = ResManager.loadKDString("%1$s|%2$s(%3$s):可用额度%4$s|已报%5$s|可报%6$s%7$s，当前报销超出额度。", "ReimburseAmountControlResultBO_4", "fi-er-business", new Object[] {});
		// Reads only the name column of the er_expenseitemedit row whose id is expenseItemId.
		DynamicObject expenseitemedit = QueryServiceHelper.queryOne("er_expenseitemedit", "name",
				new QFilter[] { new QFilter("id", "=", expenseItemId) });
		String expenseItemName = (String) expenseitemedit.get("name");
		CurrencyBO currencyBO = new CurrencyBO(currencyId);
		String currencyName = currencyBO.getName();
		// Both amounts are rounded half-even to the currency precision before subtracting. For
		// example, at precision 2 a total of 1000.005 becomes 1000.00 and a balance of 250.125
		// becomes 250.12, so the reimbursed amount is 749.88.
		BigDecimal newTotalAmount = totalAmount.setScale(currencyBO.getPrecision(), RoundingMode.HALF_EVEN);
		BigDecimal newBalanceAmount = balanceAmount.setScale(currencyBO.getPrecision(), RoundingMode.HALF_EVEN);
		// Clamped at zero: a balance of 120 against a total of 100 shows 0 reimbursed instead of
		// -20.
		BigDecimal reimbursedAmount  = newTotalAmount.subtract(newBalanceAmount).max(BigDecimal.ZERO);
		String noCtrlTips = "";
		if (!isInTable) {
			noCtrlTips = "，" + getNoQuotaMsg();
		}
		// The balance is clamped to zero only for display here, so an overspent balance of -30 is
		// shown as 0 available.
		overDesc = String.format(template, reimUserOrDeptName, expenseItemName, currencyName,
				ErCommonUtils.getFormattedMoneyString(newTotalAmount, currencyBO),
				ErCommonUtils.getFormattedMoneyString(reimbursedAmount, currencyBO),
				ErCommonUtils.getFormattedMoneyString(newBalanceAmount.max(BigDecimal.ZERO), currencyBO), noCtrlTips);
		return overDesc;
		
	}

	public boolean isInTable() {
		return isInTable;
	}

	public void setInTable(boolean isInTable) {
		this.isInTable = isInTable;
	}

	public String getSelfMsg() {
		return selfMsg;
	}

	public void setSelfMsg(String selfMsg) {
		this.selfMsg = selfMsg;
	}
}
