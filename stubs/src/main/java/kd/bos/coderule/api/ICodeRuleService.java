// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    Object getNumber(CodeRuleInfo codeRuleInfo, DynamicObject invoiceDynamic);
    CodeRuleInfo getCodeRule(String text, DynamicObject invoiceDynamic, String text2);
}
