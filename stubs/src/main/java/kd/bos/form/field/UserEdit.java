// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class UserEdit extends BasedataEdit {
    /**
     * Ignored in this stub; the platform applies the flag.
     */
    public void setIsIncludeAllSub(boolean flag) {
    }
}
