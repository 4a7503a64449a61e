/*
 * Holds one trip item DynamicObject together with the set of operation type strings it serves;
 * TripItems uses containOerationType to pick the item for a requested type.
 */
package kd.fi.er.business.trip.context.data;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;

public class TripItemDataObject {
	
	/**
	 * 分类类型
	 */
	private HashSet<String> operationTypeSet = new HashSet<String>();
	/**
	 * 无类型事项
	 */
	private DynamicObject tripItem;
	
	public TripItemDataObject() {}
	
	public TripItemDataObject(HashSet<String> operationTypeSet, DynamicObject tripItem) {
		this.operationTypeSet = operationTypeSet;
		this.tripItem = tripItem;
	}

	public HashSet<String> getOperationTypeSet() {
		return operationTypeSet;
	}

	public void setOperationTypeSet(HashSet<String> operationTypeSet) {
		this.operationTypeSet = operationTypeSet;
	}

	public DynamicObject getTripItem() {
		return tripItem;
	}

	public void setTripItem(DynamicObject tripItem) {
		this.tripItem = tripItem;
	}
	
	/**
	 * Exact, case-sensitive match against the set; unlike buildContainsBuilder, this does not
	 * guard against a null set.
	 */
	public boolean containOerationType(String operationType) {	
		return operationTypeSet.contains(operationType);
	}

	public StringBuilder buildContainsBuilder() {
		StringBuilder containsBuilder = new StringBuilder();
		containsBuilder.append(" operationTypeSet : ");
		// An empty or null set prints nothing after its label, so both look the same in the log.
		if(operationTypeSet != null && !operationTypeSet.isEmpty()) {
			containsBuilder.append(operationTypeSet);
		}
		containsBuilder.append(" tripItem : ");
		containsBuilder.append(tripItem);
		return containsBuilder;
	}
	
}
