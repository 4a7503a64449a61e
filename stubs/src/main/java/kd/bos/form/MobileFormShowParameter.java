// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.MobileFormPosition;

/** A form opened on mobile. */
public class MobileFormShowParameter extends FormShowParameter {
    private MobileFormPosition position;

    public static MobileFormShowParameter createFormShowParameter(Map<String, Object> map) {
        MobileFormShowParameter p = new MobileFormShowParameter();
        FormShowParameter from = FormShowParameter.createFormShowParameter(map);
        p.setFormId(from.getFormId());
        p.setCustomParams(from.getCustomParams());
        return p;
    }

    public MobileFormPosition getPosition() {
        return position;
    }

    public void setPosition(MobileFormPosition position) {
        this.position = position;
    }
}
