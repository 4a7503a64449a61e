// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterSaveSourceBillEventArgs {
    public DynamicObject[] getSrcDataEntities() {
        return null;
    }
    public Object getSrcSubMainType() {
        return null;
    }
}
