// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.log.api;

import java.util.Date;

/** An entry of the operation log. */
public class AppLogInfo {
    private String opName;
    private String opDescription;
    private String bizAppID;
    private String bizObjID;
    private Long orgID;
    private Long userID;
    private Date opTime;
    private String clientIP;
    private String clientType;

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    @Override
    public String toString() {
        return opTime + " " + userID + " " + bizAppID + "/" + bizObjID + " org " + orgID + " " + opName + ": " + opDescription;
    }
}
