// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Numbers;

/** New bill numbers: the entity's prefix and a running number. */
public class CodeRuleServiceHelper {
    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        return Numbers.next(entityName);
    }
}
