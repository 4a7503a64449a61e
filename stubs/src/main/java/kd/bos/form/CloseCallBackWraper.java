// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

/** A closed form's callback, with what it returned. */
public class CloseCallBackWraper {
    private final Object source;
    private final CloseCallBack closeCallBack;
    private final Object returnData;

    public CloseCallBackWraper(Object source, CloseCallBack closeCallBack, Object returnData, boolean inSamePage) {
        this.source = source;
        this.closeCallBack = closeCallBack;
        this.returnData = returnData;
    }

    public Object getSource() {
        return source;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public Object getReturnData() {
        return returnData;
    }
}
