// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.bd.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Which organisations use base data: with no assignment records here, the data's create organisation. */
public class AssignQueryService {
    private final String entityId;

    public AssignQueryService(String entityId) {
        this.entityId = entityId;
    }

    /** The organisations using the data, with the control strategy. */
    public Map<Long, String> assignQueryByData(String entityId, List<Long> dataIds, Long createOrgId, String ctrlStrategy) {
        Map<Long, String> orgs = new LinkedHashMap<>();
        if (createOrgId != null) {
            orgs.put(createOrgId, ctrlStrategy);
        }
        return orgs;
    }
}
