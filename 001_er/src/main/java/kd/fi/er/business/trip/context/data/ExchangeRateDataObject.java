/*
 * Pairs one ExchangeRateDataKey with a map from rate type name to rate value, forming the unit
 * that ExchangeRates stores and searches. keyEquals delegates matching to the key class, and
 * printContains logs the key fields followed by every map entry.
 */
package kd.fi.er.business.trip.context.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExchangeRateDataObject {
	
	private static Log logger = LogFactory.getLog(ExchangeRateDataObject.class);
	
	/**
	 * 汇率数据的Key
	 */
	private ExchangeRateDataKey exchangeRateDataKey;
	
	/**
	 * key，汇率类型 ，value，汇率
	 */
	private Map<String, Object> exchangeRateMap = new HashMap<>();

	public ExchangeRateDataKey getExchangeRateDataKey() {
		return exchangeRateDataKey;
	}

	public void setExchangeRateDataKey(ExchangeRateDataKey exchangeRateDataKey) {
		this.exchangeRateDataKey = exchangeRateDataKey;
	}

	public Map<String, Object> getExchangeRateMap() {
		return exchangeRateMap;
	}

	/**
	 * A null map is ignored so the field keeps its empty default; the two-argument constructor
	 * does not apply this check.
	 */
	public void setExchangeRateMap(Map<String, Object> exchangeRateMap) {
		if(null != exchangeRateMap) {
			this.exchangeRateMap = exchangeRateMap;
		}	
	}
	
	
	public ExchangeRateDataObject() {}

	public ExchangeRateDataObject(ExchangeRateDataKey exchangeRateDataKey, Map<String, Object> exchangeRateMap) {
		this.exchangeRateDataKey = exchangeRateDataKey;
		this.exchangeRateMap = exchangeRateMap;
	}

	public boolean keyEquals(ExchangeRateDataKey inputExchangeRateDataKey) {
		boolean result = false;
		
		// The comparison runs on the input key against the stored one, so it is the input key's
		// date whose compareTo is called.
		if(inputExchangeRateDataKey.keyEquals(this.exchangeRateDataKey)) {
			result = true;
		}
		
		return result;
	}
	
	public void printContains() {
		StringBuilder builder = new StringBuilder();
		// A key must be set before printing; the no-argument constructor leaves it null.
		builder.append(this.exchangeRateDataKey.buildKeyStr());
		builder.append(this.buildValueStr());
		logger.info(builder.toString());
	}

	private StringBuilder buildValueStr() {
		StringBuilder valueStrBuilder = new StringBuilder(" value : ");
		if(exchangeRateMap != null && !exchangeRateMap.isEmpty()) {	
			exchangeRateMap.entrySet().stream().forEach(exchangeRate->{
				valueStrBuilder.append(exchangeRate.toString());
			});
		}
		return valueStrBuilder;
	}
	

}
