// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

/** A row of a bill in the link tracker: table (entity head or entry), bill id and entry row id. */
public class BFRowId implements java.io.Serializable {
    private final Long tableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long tableId, Long billId, Long entryId) {
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getMainTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BFRowId && Objects.equals(tableId, ((BFRowId) o).tableId) && Objects.equals(billId, ((BFRowId) o).billId)
            && Objects.equals(entryId, ((BFRowId) o).entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, billId, entryId);
    }

    @Override
    public String toString() {
        return tableId + "/" + billId + "/" + entryId;
    }
}
