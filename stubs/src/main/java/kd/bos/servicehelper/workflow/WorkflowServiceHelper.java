// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

/** The workflow service: there is no workflow application here, so no bill is in a process and queries answer empty. */
public class WorkflowServiceHelper {
    public static boolean inProcess(String text) {
        return false;
    }
    public static List<Map<String, String>> getAuditAllowModifiedFields(Long taskid, String showType) {
        return new java.util.ArrayList<>();
    }
    public static void viewFlowchart(String pageId, Object value) {
        standin.Log.line("workflow", "no workflow here: no flowchart for " + value);
    }
    public static void abandon(Long workId) {
        standin.Log.line("workflow", "no workflow here: nothing to abandon for " + workId);
    }
    public static List<Long> getApproverByBusinessKey(String text) {
        return new java.util.ArrayList<>();
    }
    public static Long getProcessInstanceIdByBusinessKey(String text) {
        return null;
    }
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] ids) {
        return new java.util.LinkedHashMap<>();
    }
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String text) {
        return new java.util.ArrayList<>();
    }
}
