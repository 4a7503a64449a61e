// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterFieldMappingEventArgs {
    public Map<String, DynamicProperty> getFldProperties() {
        return null;
    }
    public Object getTargetExtDataEntitySet() {
        return null;
    }
}
