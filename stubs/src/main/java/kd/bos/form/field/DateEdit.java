// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field;

import java.util.Date;
import kd.bos.dataentity.entity.LocaleString;

public class DateEdit extends FieldEdit {
    /**
     * Both limits are ignored here; the platform's date picker applies them.
     */
    public void setMaxDate(Date date) {
    }
    public void setMinDate(Date date) {
    }
}
