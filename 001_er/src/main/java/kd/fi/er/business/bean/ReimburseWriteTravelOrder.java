package kd.fi.er.business.bean;

/**
 * A reimbursement bill whose travel orders are written back once its payment has been synced:
 * the bill's entity, its id and its status at the time of the sync.
 */
public class ReimburseWriteTravelOrder {

    private final String entityId;

    private final Long id;

    /**
     * This is the status captured at sync time; the field is final and never refreshed.
     */
    private final String billStatus;

    public ReimburseWriteTravelOrder(String entityId, Long id, String billStatus) {
        this.entityId = entityId;
        this.id = id;
        this.billStatus = billStatus;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getId() {
        return id;
    }

    public String getBillStatus() {
        return billStatus;
    }
}
