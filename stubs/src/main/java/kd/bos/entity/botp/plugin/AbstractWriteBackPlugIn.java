// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;

public abstract class AbstractWriteBackPlugIn {
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
    public Object getTargetSubMainType() {
        return null;
    }
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
    }
    public void beforeCloseRow(BeforeCloseRowEventArgs e) {
    }
}
