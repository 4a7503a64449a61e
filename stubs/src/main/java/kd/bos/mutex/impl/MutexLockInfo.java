// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    public void setDataObjNumber(String text) {
    }
    public void setGroupId(String text) {
    }
    public void setOperationKey(String text) {
    }
    public void setStrict(boolean flag) {
    }
    public void setEntityNumber(String text) {
    }
    public void setDataObjId(String objectId) {
    }
}
