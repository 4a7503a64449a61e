/*
 * Caches exchange-rate entries in a list and finds them by linear scan with
 * ExchangeRateDataObject.keyEquals, so each lookup costs time in proportion to the number of
 * cached entries.
 */
package kd.fi.er.business.trip.context.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ExchangeRates {
	
	private List<ExchangeRateDataObject> exchangeRateList = new ArrayList<>();
	
	/**
	 * First write wins: if an entry with a matching key is already present, the new object is
	 * dropped and false is returned; otherwise it is appended and true is returned.
	 */
	public boolean put(ExchangeRateDataObject exchangeRateDataObject) {
		boolean result = false;		
		boolean hasElement = exchangeRateList.stream().anyMatch(dataObj -> dataObj.keyEquals(exchangeRateDataObject.getExchangeRateDataKey()));
		if(!hasElement) {
			exchangeRateList.add(exchangeRateDataObject);
			result = true;
		}
		return result;
	}
	
	
	public boolean exist(ExchangeRateDataKey exchangeRateDataKey) {
		boolean result = false;
		
		boolean hasElement = exchangeRateList.stream().anyMatch(dataObj -> dataObj.keyEquals(exchangeRateDataKey));
		
		if(hasElement) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Returns null when no entry matches.
	 */
	public ExchangeRateDataObject get(ExchangeRateDataKey exchangeRateDataKey) {
		Optional<ExchangeRateDataObject> exchangeRateDataObjectOpt = exchangeRateList.stream().filter(dataObj -> dataObj.keyEquals(exchangeRateDataKey)).findFirst();
		return !exchangeRateDataObjectOpt.isPresent()? null: exchangeRateDataObjectOpt.get();
	}
	
	public void printContains() {
		if(exchangeRateList !=null && !exchangeRateList.isEmpty()) {
			for(ExchangeRateDataObject exchangeRateDataObject : exchangeRateList) {
				exchangeRateDataObject.printContains();
			}
		}
	}
	
	
}
