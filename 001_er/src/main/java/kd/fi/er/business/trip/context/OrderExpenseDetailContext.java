/*
 * Bundles the data gathered while building expense details for an order: an exchange-rate cache,
 * company trip items grouped by operation type, and a map from a Long id to a QFilter. Callers
 * fill and read the three parts through the accessors, and printContains writes each non-empty
 * part to the info log by delegating to that part's own printing.
 */
package kd.fi.er.business.trip.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.context.data.ExchangeRates;
import kd.fi.er.business.trip.context.data.TripItems;

public class OrderExpenseDetailContext {
	
	private static Log logger = LogFactory.getLog(OrderExpenseDetailContext.class);
	
	/**
	 * 汇率数据
	 */
	ExchangeRates exchangeRates = new ExchangeRates();
	
	/**
	 * 无类型事项数据
	 */
	TripItems tripItems = new TripItems();
	
	/**
	 * 地区/组织对应的管控
	 */
	Map<Long,QFilter> tripAreaOrgCtrlFilterMap = new HashMap<>();
	
	public ExchangeRates getExchangeRates() {
		return exchangeRates;
	}
	public void setExchangeRates(ExchangeRates exchangeRates) {
		this.exchangeRates = exchangeRates;
	}
	public TripItems getTripItems() {
		return tripItems;
	}
	/**
	 * A null argument is ignored, so the default empty TripItems stays in place and later lookups
	 * never hit a null holder.
	 */
	public void setTripItems(TripItems tripItems) {
		if(null != tripItems) {
			this.tripItems = tripItems;
		}
	}
	public Map<Long, QFilter> getTripAreaOrgCtrlFilterMap() {
		return tripAreaOrgCtrlFilterMap;
	}
	public void setTripAreaOrgCtrlFilterMap(Map<Long, QFilter> tripAreaOrgCtrlFilterMap) {
		this.tripAreaOrgCtrlFilterMap = tripAreaOrgCtrlFilterMap;
	}
	/**
	 * Each part is checked for null first because setExchangeRates and setTripAreaOrgCtrlFilterMap
	 * store whatever they are given.
	 */
	public void printContains() {
		if(exchangeRates != null) {
			exchangeRates.printContains();
		}
		if(tripItems != null) {
			tripItems.printContains();
		}
		if(tripAreaOrgCtrlFilterMap != null && !tripAreaOrgCtrlFilterMap.isEmpty()) {
			printtripAreaOrgCtrlFilterMapContains();
		}
	}
	
	private void printtripAreaOrgCtrlFilterMapContains() {
		StringBuilder containsBuilder = new StringBuilder(" tripAreaOrgCtrlFilterMap contains : ");
		if(tripAreaOrgCtrlFilterMap != null && !tripAreaOrgCtrlFilterMap.isEmpty()) {
			// Each entry is appended in the Map.Entry key=value form, with no separator between
			// entries.
			tripAreaOrgCtrlFilterMap.entrySet().stream().forEach(e -> containsBuilder.append(e.toString()));
		}
		logger.info(containsBuilder.toString());
	}
}
