// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.plugin.args;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** An operation's key and the data entities it acts on. */
public class OperationArgs extends EventObject {
    private final String operationKey;
    private DynamicObject[] dataEntities;

    public OperationArgs(Object source, String operationKey, DynamicObject[] dataEntities) {
        super(source);
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
