// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/** The designer metadata of a form: its controls. */
public class FormMetadata {
    private final String id;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String id) {
        this.id = id;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
