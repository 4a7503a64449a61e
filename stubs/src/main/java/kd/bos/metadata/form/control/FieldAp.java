// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ControlAp;

/** A field on a form. */
public class FieldAp extends ControlAp<FieldEdit> {
    @Override
    protected Control newControl() {
        return new FieldEdit();
    }
}
