// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.org.model;

public class OrgTreeParam {
    public void setTreeBuildType(Object value) {
    }
    public void setOrgViewNumber(String text) {
    }
    public void setId(long nodeId) {
    }
    public void setOrgViewType(String text) {
    }
}
