// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.api;

import java.util.Map;

public class ApiResult {
    public void setErrorCode(String text) {
    }
    public Object getData() {
        return null;
    }
    public static ApiResult fromMap(Map ret) {
        return null;
    }
    public void setData(Object responseData) {
    }
    public Object getErrorCode() {
        return null;
    }
    public String getMessage() {
        return null;
    }
    public boolean getSuccess() {
        return false;
    }
    public void setMessage(String error) {
    }
    public void setSuccess(boolean flag) {
    }
}
