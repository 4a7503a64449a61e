// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The operation starts. */
public class InitOperationArgs extends OperationArgs {
    public InitOperationArgs(Object source, String operationKey, DynamicObject[] dataEntities) {
        super(source, operationKey, dataEntities);
    }
}
