/*
 * Holds a standard-configuration key for bill offsetting and the ExpenseDateValue key, together
 * with the two Integer codes that setting takes: 1 for invoice date and 2 for bill date.
 */
package kd.fi.er.common.constant;

public class StdConfigConstant {

	/**
	 * 报销单抵冲功能-报销单
	 */
	public static final String INVOICES_CREDITS = "Invoices.credits";

	/**
	 * invoices-ItemEntity 日期形态、费用标准管控
	 */
	public static final String EXPENSE_DATE_VALUE = "ExpenseDateValue";

	/**
	 * 发票日期形态 -发票日期
	 */
	public static final Integer EXPENSE_DATE_VALUE_INVOICE = 1;
	/**
	 * 发票日期形态 -单据日期
	 */
	public static final Integer EXPENSE_DATE_VALUE_HEAD = 2;

}
