// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A control is about to be clicked; a plug-in may cancel. */
public class BeforeClickEvent extends EventObject {
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
