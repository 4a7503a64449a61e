// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The validators passed; before the transaction a plug-in may still cancel, with a message. */
public class BeforeOperationArgs extends OperationArgs {
    public boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(Object source, String operationKey, DynamicObject[] dataEntities) {
        super(source, operationKey, dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
