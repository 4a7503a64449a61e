// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    public void setIncludeBDRefProp(Boolean includeBDRefProp) {
    }
    public void setIncludePKField(boolean includePKField) {
    }
}
