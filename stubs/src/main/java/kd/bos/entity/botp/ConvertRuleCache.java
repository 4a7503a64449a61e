// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp;

import java.util.List;

public class ConvertRuleCache {
    public static ConvertRuleElement loadRule(Object value) {
        return new ConvertRuleElement(null, null);
    }
    public static List<ConvertRuleElement> loadRules(String sourceEntityName, String targetEntityName) {
        java.util.List<ConvertRuleElement> rules = new java.util.ArrayList<>();
        rules.add(new ConvertRuleElement(sourceEntityName, targetEntityName));
        return rules;
    }
}
