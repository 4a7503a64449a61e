// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list;

import kd.bos.bill.MobileFormPosition;

/** A list opened on mobile. */
public class MobileListShowParameter extends ListShowParameter {
    private MobileFormPosition position;
    private boolean mustInput;

    public MobileFormPosition getPosition() {
        return position;
    }

    public void setPosition(MobileFormPosition position) {
        this.position = position;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
