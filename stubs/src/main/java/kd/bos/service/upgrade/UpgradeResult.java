// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.service.upgrade;

public class UpgradeResult {
    public Object getErrorInfo() {
        return null;
    }
    public void setErrorInfo(String text) {
    }
    public void setSuccess(boolean flag) {
    }
    public Object getLog() {
        return null;
    }
    public void setEl(String text) {
    }
    public void setLog(String log) {
    }
}
