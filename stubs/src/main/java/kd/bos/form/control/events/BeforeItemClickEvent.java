// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

/** An item of a toolbar or menu is about to be clicked; a plug-in may cancel. */
public class BeforeItemClickEvent extends ItemClickEvent {
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
