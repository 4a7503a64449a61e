// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.form.mcontrol;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** A menu block item of a mobile form. */
public class MBlockMenuItemAp extends ControlAp<Control> {
    private String imageKey;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("imageKey", imageKey);
        return m;
    }
}
