// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

import java.util.EventObject;

/** A form is about to close; a plug-in may cancel. */
public class BeforeClosedEvent extends EventObject {
    private boolean cancel;
    private boolean checkDataChange = true;
    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * Never read in this stub; the platform uses it to decide on its unsaved-changes prompt.
     */
    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
