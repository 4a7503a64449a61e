// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.coderule.api;

/** The numbering rule of an entity. */
public class CodeRuleInfo {
    private final String entityName;

    public CodeRuleInfo(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
