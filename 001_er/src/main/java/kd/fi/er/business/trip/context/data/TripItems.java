/*
 * Groups trip items by company id, each company holding a list of TripItemDataObject entries, and
 * resolves a key's company id and operation type to a single DynamicObject. The map is supplied
 * whole through the constructor or setter, both of which keep the empty default when given null,
 * and printContains logs one line per company.
 */
package kd.fi.er.business.trip.context.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TripItems {
	
	private static Log logger = LogFactory.getLog(TripItems.class);
	
	/**
	 * 组织对应的支持不同分类的事项
	 */
	Map<Long,List<TripItemDataObject>> orgTripItemMap = new HashMap<>();
	
	public TripItems() {}

	public TripItems(Map<Long, List<TripItemDataObject>> orgTripItemMap) {
		if(null != orgTripItemMap) {
			this.orgTripItemMap = orgTripItemMap;
		}	
	}
	
	/**
	 * Returns null when the company id is absent or when none of its entries lists the operation
	 * type. When several entries list the same type the earliest in the list wins, so list order
	 * decides the result; for example, a list [A{x,y}, B{y}] asked for type y yields A's item.
	 */
	public DynamicObject get(TripItemDataKey tripItemDataKey) {
		DynamicObject tripItem = null;
		Long companyId = tripItemDataKey.getCompanyId();
		String operationType = tripItemDataKey.getOperationType();
		if(orgTripItemMap.containsKey(companyId)) {
			List<TripItemDataObject> tripItemDatalist = orgTripItemMap.get(companyId);
			Optional<TripItemDataObject> exchangeRateDataObjectOpt = tripItemDatalist.stream().filter(tripObj -> tripObj.containOerationType(operationType)).findFirst();
			TripItemDataObject tripItemDataObject = !exchangeRateDataObjectOpt.isPresent()? null: exchangeRateDataObjectOpt.get();
			tripItem = tripItemDataObject == null? null: tripItemDataObject.getTripItem();
		}
		return tripItem;	
	}

	public Map<Long, List<TripItemDataObject>> getOrgTripItemMap() {
		return orgTripItemMap;
	}

	public void setOrgTripItemMap(Map<Long, List<TripItemDataObject>> orgTripItemMap) {
		if(null != orgTripItemMap) {
			this.orgTripItemMap = orgTripItemMap;
		}	
	}
	
	public void printContains() {
		if(orgTripItemMap != null && !orgTripItemMap.isEmpty()) {
			Set<Map.Entry<Long, List<TripItemDataObject>>> entrySet = orgTripItemMap.entrySet();
			for(Map.Entry<Long, List<TripItemDataObject>> entry : entrySet) {
				StringBuilder containsBuilder = new StringBuilder("contains : ");
				containsBuilder.append(" key : ").append(entry.getKey());
				containsBuilder.append(" value : ");
				List<TripItemDataObject> list = entry.getValue();
				for(TripItemDataObject tripItemDataObject : list) {
					containsBuilder.append(tripItemDataObject.buildContainsBuilder());	
				}
				logger.info(containsBuilder.toString());
			}
		}
	}
	
}
