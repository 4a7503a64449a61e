// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    public Long getBillId() {
        return null;
    }
    public Long getMainTableId() {
        return null;
    }
    public Long getEntryId() {
        return null;
    }
}
