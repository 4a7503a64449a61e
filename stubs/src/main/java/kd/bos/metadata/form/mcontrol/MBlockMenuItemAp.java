// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.form.mcontrol;

import kd.bos.dataentity.entity.LocaleString;

public class MBlockMenuItemAp {
    public void setImageKey(String text) {
    }
    public void setKey(String text) {
    }
    public void setName(LocaleString localeString) {
    }
}
