// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/** A row and, downwards, the target rows made from it. */
public class BFRowLinkDownNode implements java.io.Serializable {
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
