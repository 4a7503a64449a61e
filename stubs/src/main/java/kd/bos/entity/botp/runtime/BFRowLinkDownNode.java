// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.runtime;

import java.util.Map;

public class BFRowLinkDownNode {
    public BFRowId getRowId() {
        return null;
    }
    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return null;
    }
}
