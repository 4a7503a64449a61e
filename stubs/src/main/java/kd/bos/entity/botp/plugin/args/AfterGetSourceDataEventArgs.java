// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class AfterGetSourceDataEventArgs {
    public List<DynamicObject> getSourceRows() {
        return null;
    }
}
