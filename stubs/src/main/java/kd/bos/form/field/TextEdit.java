// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.HyperLinkClickListener;

public class TextEdit extends FieldEdit {
    /**
     * Both listeners are ignored in this stub, unlike the platform, which registers them.
     */
    public void addButtonClickListener(AbstractBillPlugIn abstractBillPlugIn) {
    }
    public void addClickListener(HyperLinkClickListener hyperLinkClickListener) {
    }
}
