// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp;

import java.util.List;

public class ConvertRuleCache {
    public static ConvertRuleElement loadRule(Object value) {
        return null;
    }
    public static List<ConvertRuleElement> loadRules(String sourceEntityName, String targetEntityName) {
        return null;
    }
}
