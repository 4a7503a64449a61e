// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** The numbering service: rules and new numbers. */
public interface ICodeRuleService {
    CodeRuleInfo getCodeRule(String entityName, DynamicObject dataEntity, String orgId);

    String getNumber(CodeRuleInfo rule, DynamicObject dataEntity);
}
