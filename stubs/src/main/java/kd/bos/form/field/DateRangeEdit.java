// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field;

import java.util.Date;

public class DateRangeEdit extends FieldEdit {
    /**
     * Both limits are ignored here; the platform's picker applies them.
     */
    public void setMinDate(Date minDate) {
    }
    public void setMaxDate(Date date) {
    }
}
