// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.workflow.component;

import java.util.Map;

public class ApprovalRecord {
    public void setParameters(Map<String, Object> parameters) {
    }
    public void setArData(Object value) {
    }
}
