// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

import java.util.EventObject;

/** An event a plug-in may cancel. */
public class CancelEventArgs extends EventObject {
    public boolean cancel;

    public CancelEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
