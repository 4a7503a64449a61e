/*
 * A plain mutable holder for one call's outcome, with no logic of its own. Fields keep their
 * defaults until set: success false, responseCode 0 and the strings null. errorStr has a setter
 * but no getter, so it is visible only through toString.
 */
package kd.fi.er.business.invoicecloud.kingdee.model;

/**
 * 一次发票云接口调用的结果：原始响应、响应能否解析、响应码和错误码。
 */
public class ActionResult {

    private String result;//原始响应
    private boolean success;//响应能否解析
    private int responseCode;//响应码
    private String errorCode;//错误码
    private String errorStr;//解析错误信息

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorStr(String errorStr) {
        this.errorStr = errorStr;
    }

    @Override
    public String toString() {
        // Includes the whole raw response, so logging the result logs the full response text as
        // well.
        return "ActionResult{success=" + success + ", responseCode=" + responseCode + ", errorCode=" + errorCode
                + ", errorStr=" + errorStr + ", result=" + result + "}";
    }
}
