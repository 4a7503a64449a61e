// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp;

public class ConvertRuleElement {
    public String getId() {
        return null;
    }
    public Object getName() {
        return null;
    }
    public boolean isEnabled() {
        return false;
    }
}
