// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp;

import java.util.List;

public class ConvertRuleCache {
    /** The rule of that id (rules are not switched off here). */
    public static ConvertRuleElement loadRule(Object value) {
        ConvertRuleElement rule = new ConvertRuleElement(null, null);
        rule.setId(value == null ? null : String.valueOf(value));
        return rule;
    }
    public static List<ConvertRuleElement> loadRules(String sourceEntityName, String targetEntityName) {
        java.util.List<ConvertRuleElement> rules = new java.util.ArrayList<>();
        rules.add(new ConvertRuleElement(sourceEntityName, targetEntityName));
        return rules;
    }
}
