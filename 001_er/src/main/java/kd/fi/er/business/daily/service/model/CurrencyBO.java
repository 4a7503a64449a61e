/*
 * Holds one currency's id, amount precision, symbol, name and number, and builds a DecimalFormat
 * that prints amounts with that precision. The one-argument constructor reads all of these from
 * the bd_currency record, fetched through ActionLocalCache under the key "CURRENCY_DYN_OBJ" plus
 * the id. The three-argument constructor takes precision and symbol directly and leaves name and
 * number null.
 */
package kd.fi.er.business.daily.service.model;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang3.StringUtils;

public class CurrencyBO implements Serializable {

	private static final long serialVersionUID = 3528297126109950006L;
	
	private Long currencyId;
	private Integer precision;
	private String symbol;
	private String name;
	private String number;
	
	public CurrencyBO(Long currencyId) { 
		this.currencyId = currencyId;
		// 币种对象按请求缓存
		DynamicObject currencyDO = ActionLocalCache.get().get("CURRENCY_DYN_OBJ", currencyId, () -> BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency"));
		// Precision comes from amtprecision, so getDefaultDecimalFormat and callers that round
		// with getPrecision follow the currency's configured amount precision.
		this.precision = currencyDO.getInt("amtprecision");
		this.symbol = currencyDO.getString("sign");
		this.name = currencyDO.getLocaleString("name").getLocaleValue();
		this.number = currencyDO.getString("number");
	}

	/**
	 * Does no lookup, so getName and getNumber return null for objects built this way unless the
	 * setters fill them.
	 */
	public CurrencyBO(Long currencyId, Integer precision, String symbol) {
		this.currencyId = currencyId;
		this.precision = precision;
		this.symbol = symbol;
	}
	
	public Long getCurrencyId() {
		return currencyId;
	}
	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}
	public Integer getPrecision() {
		return precision;
	}
	public void setPrecision(Integer precision) {
		this.precision = precision;
	}
	public String getSymbol() {
		return symbol;
	}
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	/**
	 * 获取默认格式化工具（使用当前语言）
	 */
	public DecimalFormat getDefaultDecimalFormat() {
		// A null precision falls back to two decimals. For example, precision 3 gives the pattern
		// ",##0.000", while null gives ",##0.00", and the leading comma turns on grouping every
		// three digits.
		String formatStr = ",##0." + StringUtils.repeat('0', this.precision == null ? 2 : this.precision.intValue());
		// 非zh_CN、zh_TW语言均使用'.'分隔千分位
		String language = ResManager.getLanguage();
		DecimalFormat decimalFormat;
		// The zh branch uses the JVM default locale's symbols. The other branch uses German
		// symbols, where the decimal mark is ',', so 1234.5 at precision 2 prints as "1.234,50".
		if ("zh_CN".equals(language) || "zh_TW".equals(language)) {
			decimalFormat = new DecimalFormat(formatStr);
		} else {
			decimalFormat = new DecimalFormat(formatStr, new DecimalFormatSymbols(Locale.GERMANY));
		}
		return decimalFormat;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}

}
