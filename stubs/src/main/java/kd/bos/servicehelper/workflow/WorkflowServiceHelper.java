// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class WorkflowServiceHelper {
    public static boolean inProcess(String text) {
        return false;
    }
    public static List<Map<String, String>> getAuditAllowModifiedFields(Long taskid, String showType) {
        return null;
    }
    public static void viewFlowchart(String pageId, Object value) {
    }
    public static void abandon(Long workId) {
    }
    public static List<Long> getApproverByBusinessKey(String text) {
        return null;
    }
    public static Long getProcessInstanceIdByBusinessKey(String text) {
        return null;
    }
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] ids) {
        return null;
    }
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String text) {
        return null;
    }
}
