// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The operation's transaction has ended. */
public class AfterOperationArgs extends OperationArgs {
    public AfterOperationArgs(Object source, String operationKey, DynamicObject[] dataEntities) {
        super(source, operationKey, dataEntities);
    }
}
