// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

import java.util.EventObject;

/** A form opened with a CloseCallBack has closed, returning its data. */
public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
