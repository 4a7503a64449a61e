// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.form;

import java.util.List;

public class FormMetadata {
    public List<ControlAp<?>> getItems() {
        return null;
    }
}
