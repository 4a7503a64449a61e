// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp;

/** A conversion rule: from which entity to which. */
public class ConvertRuleElement {
    private String id;
    private String name;
    private boolean enabled = true;
    private String sourceEntityNumber;
    private String targetEntityNumber;

    public ConvertRuleElement() {
    }

    public ConvertRuleElement(String sourceEntityNumber, String targetEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getId() {
        return id == null ? sourceEntityNumber + "_" + targetEntityNumber : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public kd.bos.dataentity.entity.LocaleString getName() {
        return new kd.bos.dataentity.entity.LocaleString(name == null ? getId() : name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }
}
