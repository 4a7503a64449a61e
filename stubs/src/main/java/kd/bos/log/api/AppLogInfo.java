// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.log.api;

public class AppLogInfo {
    public void setOpDescription(String msg) {
    }
    public void setOpName(Object value) {
    }
    public void setClientIP(Object value) {
    }
    public void setClientType(Object value) {
    }
    public void setOpTime(Object value) {
    }
    public void setOrgID(Long orgId) {
    }
    public void setBizObjID(String entityId) {
    }
    public void setBizAppID(String appId) {
    }
    public void setUserID(Object value) {
    }
}
