// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private Object errorInfo;
    private Object log;
    private boolean success;
    private String el;
    public Object getErrorInfo() {
        return errorInfo;
    }
    public void setErrorInfo(String text) {
        this.errorInfo = text;
    }
    public void setSuccess(boolean flag) {
        this.success = flag;
    }
    public Object getLog() {
        return log;
    }
    public void setEl(String text) {
        this.el = text;
    }
    public void setLog(String log) {
        this.log = log;
    }
}
