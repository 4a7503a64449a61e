// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.EntityType;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;

/**
 * A plug-in of the write-back from target bills to their source bills. The write-back calls, in
 * order: beforeReadSourceBill, afterCommitAmount (per source row), beforeCloseRow,
 * beforeSaveSourceBill, afterSaveSourceBill.
 */
public abstract class AbstractWriteBackPlugIn {
    private EntityType targetSubMainType;

    /** Sets the target entity (or entry) type the write-back runs from. */
    public void bind(EntityType targetSubMainType) {
        this.targetSubMainType = targetSubMainType;
    }

    public EntityType getTargetSubMainType() {
        return targetSubMainType;
    }

    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }

    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
    }

    public void beforeCloseRow(BeforeCloseRowEventArgs e) {
    }

    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
}
