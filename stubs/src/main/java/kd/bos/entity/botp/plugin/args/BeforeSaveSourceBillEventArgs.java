// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The source bills are about to be saved after the write-back. */
public class BeforeSaveSourceBillEventArgs {
    private final DynamicObject[] srcDataEntities;

    public BeforeSaveSourceBillEventArgs(DynamicObject[] srcDataEntities) {
        this.srcDataEntities = srcDataEntities;
    }
}
