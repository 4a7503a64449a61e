// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.org.model;

/** Which part of the organisation tree to build: view and node. */
public class OrgTreeParam {
    private String orgViewType;
    private String orgViewNumber;
    private long id;
    private OrgTreeBuildType treeBuildType;

    public String getOrgViewType() {
        return orgViewType;
    }

    public void setOrgViewType(String orgViewType) {
        this.orgViewType = orgViewType;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public OrgTreeBuildType getTreeBuildType() {
        return treeBuildType;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }
}
