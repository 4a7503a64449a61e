package kd.fi.er.business.trip.context.data;

/**
 * Identifies one trip item lookup: the order's operation type within a company.
 */
public class TripItemDataKey {

	/**
	 * 订单业务类型
	 */
	private final String operationType;

	/**
	 * 公司
	 */
	private final Long companyId;

	/**
	 * Both parts are fixed at construction and either may be null; nothing here checks them.
	 */
	public TripItemDataKey(String operationType, Long companyId) {
		this.operationType = operationType;
		this.companyId = companyId;
	}

	public String getOperationType() {
		return operationType;
	}

	public Long getCompanyId() {
		return companyId;
	}
}
