// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The operation has acted on the entities, inside its transaction. */
public class EndOperationTransactionArgs extends OperationArgs {
    public EndOperationTransactionArgs(Object source, String operationKey, DynamicObject[] dataEntities) {
        super(source, operationKey, dataEntities);
    }
}
