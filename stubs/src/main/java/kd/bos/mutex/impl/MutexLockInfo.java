// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mutex.impl;

/** What a data lock locks: an object of an entity, in a group, for an operation. */
public class MutexLockInfo {
    private String dataObjId;
    private String dataObjNumber;
    private String entityNumber;
    private String groupId;
    private String operationKey;
    private boolean strict;

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public void setDataObjNumber(String dataObjNumber) {
        this.dataObjNumber = dataObjNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    @Override
    public String toString() {
        return dataObjId + "/" + groupId + "/" + operationKey;
    }
}
