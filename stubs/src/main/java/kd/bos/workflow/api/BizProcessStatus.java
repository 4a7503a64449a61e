// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.workflow.api;

public class BizProcessStatus {
    public CharSequence getProcessStatus() {
        return null;
    }
    public String getProcessStatusName() {
        return null;
    }
    public String getCurrentNodeName() {
        return null;
    }
    public String getParticipantName() {
        return null;
    }
}
