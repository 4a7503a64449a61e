// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/** Plug-ins name the fields the operation must load. */
public class PreparePropertysEventArgs extends EventObject {
    private final List<String> fieldKeys = new ArrayList<>();

    public PreparePropertysEventArgs(Object source) {
        super(source);
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
