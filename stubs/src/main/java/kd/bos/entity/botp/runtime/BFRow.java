// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.runtime;

/** A linked row: the row (id) and the source row it came from (sId). */
public class BFRow implements java.io.Serializable {
    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }

    @Override
    public String toString() {
        return sId + " -> " + id;
    }
}
