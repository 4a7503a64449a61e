// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.plugin;

import java.util.Map;
import kd.bos.form.IFormView;

public class YzjContextMenuClickPlugin {
    public void yzjInterface(String text, Map<String, Object> mData) {
    }
    public void setView(IFormView iFormView) {
    }
}
