// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.workflow.component;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IApprovalRecord {
    void setShareParams(Object value);
    void setData(List<Map<String, Object>> approvalRecordItems);
    void setParameters(HashMap parameters);
}
