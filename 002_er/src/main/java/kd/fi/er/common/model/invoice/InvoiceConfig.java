/*
 * Mutable holder of invoice-handling settings, with no logic beyond getters and setters. Five
 * boolean options start as true, useExpenseDate starts as false, and the expense date value starts
 * at 1. The two entry keys default to invoiceentry and invoiceitementry, so a caller only sets the
 * values it wants to change.
 */
package kd.fi.er.common.model.invoice;

public class InvoiceConfig {

	private boolean isOrgOffset = true;
	private boolean isImportNonDeductionTaxAmout = true;
	private boolean nonOffsetComputOutAount = true;
	private boolean offsetOnlyFromInvoice = true;
	private boolean invoicesCredits = true;
	/**
	 * This is a boxed Integer. The setter accepts null, and after that unboxing the getter's
	 * result throws a NullPointerException.
	 */
	private Integer ExpenseDateValue = 1;
	/**
	 * It has no initializer, so it is false by default, unlike the other flags.
	 */
	private boolean useExpenseDate;
	/**
	 * These defaults name the invoice head and item entries. Their setters let a caller point to
	 * other entries.
	 */
	private String invoiceHeadKey = "invoiceentry";
	private String invoiceItemKey = "invoiceitementry";

	public Integer getExpenseDateValue() {
		return ExpenseDateValue;
	}

	public void setExpenseDateValue(Integer expenseDateValue) {
		ExpenseDateValue = expenseDateValue;
	}

	public boolean isOrgOffset() {
		return isOrgOffset;
	}

	public void setOrgOffset(boolean isOrgOffset) {
		this.isOrgOffset = isOrgOffset;
	}

	public boolean isInvoicesCredits() {
		return invoicesCredits;
	}

	public void setInvoicesCredits(boolean invoicesCredits) {
		this.invoicesCredits = invoicesCredits;
	}

	public boolean isImportNonDeductionTaxAmout() {
		return isImportNonDeductionTaxAmout;
	}

	public void setImportNonDeductionTaxAmout(boolean isImportNonDeductionTaxAmout) {
		this.isImportNonDeductionTaxAmout = isImportNonDeductionTaxAmout;
	}

	public String getInvoiceHeadKey() {
		return invoiceHeadKey;
	}

	public void setInvoiceHeadKey(String invoiceHeadKey) {
		this.invoiceHeadKey = invoiceHeadKey;
	}

	public String getInvoiceItemKey() {
		return invoiceItemKey;
	}

	public void setInvoiceItemKey(String invoiceItemKey) {
		this.invoiceItemKey = invoiceItemKey;
	}

	public boolean isNonOffsetComputOutAount() {
		return nonOffsetComputOutAount;
	}

	public void setNonOffsetComputOutAount(boolean nonOffsetComputOutAount) {
		this.nonOffsetComputOutAount = nonOffsetComputOutAount;
	}

	public boolean isOffsetOnlyFromInvoice() {
		return offsetOnlyFromInvoice;
	}

	public void setOffsetOnlyFromInvoice(boolean offsetOnlyFromInvoice) {
		this.offsetOnlyFromInvoice = offsetOnlyFromInvoice;
	}

	public boolean isUseExpenseDate() {
		return useExpenseDate;
	}

	public void setUseExpenseDate(boolean useExpenseDate) {
		this.useExpenseDate = useExpenseDate;
	}
	
	
}
