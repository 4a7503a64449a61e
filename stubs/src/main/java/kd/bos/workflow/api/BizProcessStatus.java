// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.workflow.api;

public class BizProcessStatus {
    private CharSequence processStatus;
    private String processStatusName;
    private String currentNodeName;
    private String participantName;

    public BizProcessStatus() {
    }

    public BizProcessStatus(CharSequence processStatus, String processStatusName, String currentNodeName, String participantName) {
        this.processStatus = processStatus;
        this.processStatusName = processStatusName;
        this.currentNodeName = currentNodeName;
        this.participantName = participantName;
    }
    public CharSequence getProcessStatus() {
        return processStatus;
    }
    public String getProcessStatusName() {
        return processStatusName;
    }
    public String getCurrentNodeName() {
        return currentNodeName;
    }
    public String getParticipantName() {
        return participantName;
    }
}
