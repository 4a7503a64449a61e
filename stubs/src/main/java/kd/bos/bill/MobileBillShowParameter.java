// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.bill;

/** A bill form opened on mobile. */
public class MobileBillShowParameter extends BillShowParameter {
    private MobileFormPosition position;

    public MobileFormPosition getPosition() {
        return position;
    }

    public void setPosition(MobileFormPosition position) {
        this.position = position;
    }
}
