// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

/** An amount was written back to a source row. */
public class AfterCommitAmountEventArgs {
    private final EntityType srcSubMainType;
    private final DynamicObject targetActiveRow;
    private final DynamicObject targetEntity;

    public AfterCommitAmountEventArgs(EntityType srcSubMainType, DynamicObject targetActiveRow, DynamicObject targetEntity) {
        this.srcSubMainType = srcSubMainType;
        this.targetActiveRow = targetActiveRow;
        this.targetEntity = targetEntity;
    }

    public EntityType getSrcSubMainType() {
        return srcSubMainType;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public DynamicObject getTargetEntity() {
        return targetEntity;
    }
}
