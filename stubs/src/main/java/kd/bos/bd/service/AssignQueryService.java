// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.bd.service;

import java.util.List;

public class AssignQueryService {
    public Object assignQueryByData(String entityId, List<Long> list, Long createOrgPk, String ctrlStrategy) {
        return null;
    }
    public AssignQueryService(String entityId) {
    }
}
