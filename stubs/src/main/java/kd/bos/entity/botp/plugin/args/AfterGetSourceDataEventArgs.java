// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The conversion read its source rows. */
public class AfterGetSourceDataEventArgs {
    private final List<DynamicObject> sourceRows;

    public AfterGetSourceDataEventArgs(List<DynamicObject> sourceRows) {
        this.sourceRows = sourceRows;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }
}
