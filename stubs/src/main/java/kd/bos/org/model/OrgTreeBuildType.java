// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.org.model;

public enum OrgTreeBuildType {
    FILL_HIDDEN_PARENT_ALL
}
