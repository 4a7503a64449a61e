// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.logging;

public class Log {
    public void info(String text, String operateName, String entryStatus, Boolean isSuccess, boolean aboutRefund, Boolean isRefund) {
    }
    public void warn(String text, Object value) {
    }
    public void error(String text, Object targetPk, Object billId) {
    }
    public void debug(String text, Long invoiceOrgId) {
    }
    public void warn(String text) {
    }
    public void info(String text, Object json, Object maptargetfield, Object targetfield) {
    }
    public void info(String text, String number, Object mapsourcefield, Object mapdesign, Object maptype) {
    }
    public void error(Object e) {
    }
    public void info(String text, Object length) {
    }
    public void error(String error, Object e) {
    }
    public void info(String text, Object serverId, Object billfield) {
    }
    public Object info(String jsondata) {
        return null;
    }
    public void info(String text, Object value, Object value2, Object value3, Object value4) {
    }
    public void info(Object value) {
    }
}
