/*
 * Identifies one cached exchange rate by five parts: two company ids, the source and target
 * currency ids, and a business date. keyEquals decides a match field by field, and buildKeyStr
 * renders the same fields for log output.
 */
package kd.fi.er.business.trip.context.data;

import java.util.Date;

public class ExchangeRateDataKey {
	
	/**
	 * 申请人
	 */
	private long companyId;
	
	/**
	 * 费用承担公司
	 */
	private long costCompany;
	
	/**
	 * 原币币种
	 */
	private long sourceCurrencyId;
	
	/**
	 * 本位币币种
	 */
	private long targetCurrencyId;
	
	/**
	 * 业务日期
	 */
	private Date bizDate;
	
	/**
	 * Leaves bizDate null, unlike the five-argument constructor; keyEquals calls compareTo on this
	 * key's date, so a date must be set before this key is compared.
	 */
	public ExchangeRateDataKey() {}

	public ExchangeRateDataKey(long companyId, long costCompany, long sourceCurrencyId, long targetCurrencyId,
			Date bizDate) {
		this.companyId = companyId;
		this.costCompany = costCompany;
		this.sourceCurrencyId = sourceCurrencyId;
		this.targetCurrencyId = targetCurrencyId;
		// A null date becomes the current instant, so two keys built this way a moment apart carry
		// different dates and do not match.
		this.bizDate = bizDate == null ? new Date(): bizDate;
	}
	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public long getCostCompany() {
		return costCompany;
	}

	public void setCostCompany(long costCompany) {
		this.costCompany = costCompany;
	}

	public long getSourceCurrencyId() {
		return sourceCurrencyId;
	}

	public void setSourceCurrencyId(long sourceCurrencyId) {
		this.sourceCurrencyId = sourceCurrencyId;
	}

	public long getTargetCurrencyId() {
		return targetCurrencyId;
	}

	public void setTargetCurrencyId(long targetCurrencyId) {
		this.targetCurrencyId = targetCurrencyId;
	}

	public Date getBizDate() {
		return bizDate;
	}

	public void setBizDate(Date bizDate) {
		this.bizDate = bizDate;
	}

	/**
	 * All four ids must be equal and the dates must be the same instant to the millisecond: two
	 * dates on the same day, one at midnight and one an hour later, compare non-zero, so the keys
	 * differ.
	 */
	public boolean keyEquals(ExchangeRateDataKey exchangeRateDataKey) {
		boolean result = false;
		
		//申请人
		long inputCompanyId = exchangeRateDataKey.getCompanyId();
		//费用承担公司
		long inputCostCompany = exchangeRateDataKey.getCostCompany();
		//原币币种
		long inputSourceCurrencyId = exchangeRateDataKey.getSourceCurrencyId();
		//本位币币种
		long inputTargetCurrencyId = exchangeRateDataKey.getTargetCurrencyId();
		//业务日期
		Date inputBizDate = exchangeRateDataKey.getBizDate();
		
		if(companyId == inputCompanyId 
		&& costCompany == inputCostCompany
		&& sourceCurrencyId == inputSourceCurrencyId
		&& targetCurrencyId == inputTargetCurrencyId
		&& bizDate.compareTo(inputBizDate) == 0) {
			result = true;
		}
		return result;	
	}

	/**
	 * Returns the builder rather than a String, and ExchangeRateDataObject appends it straight
	 * into its own log line; a null bizDate prints as "null".
	 */
	public StringBuilder buildKeyStr() {
		StringBuilder builder = new StringBuilder(" key : ");
		builder.append(" companyId : ").append(companyId);
		builder.append(" costCompany : ").append(costCompany);
		builder.append(" sourceCurrencyId : ").append(sourceCurrencyId);
		builder.append(" targetCurrencyId : ").append(targetCurrencyId);
		builder.append(" bizDate : ").append(bizDate);
		return builder;
	}
	
}
