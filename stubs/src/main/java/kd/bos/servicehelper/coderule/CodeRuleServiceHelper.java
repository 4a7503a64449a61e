// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static String getNumber(String text, DynamicObject checkingPayBill, String company) {
        return null;
    }
}
