// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The operation's transaction begins: plug-ins may change the entities before they are saved. */
public class BeginOperationTransactionArgs extends OperationArgs {
    public BeginOperationTransactionArgs(Object source, String operationKey, DynamicObject[] dataEntities) {
        super(source, operationKey, dataEntities);
    }
}
