// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.runtime;

import java.util.Map;

public class BFRowLinkUpNode {
    public Object getRowId() {
        return null;
    }
    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return null;
    }
}
