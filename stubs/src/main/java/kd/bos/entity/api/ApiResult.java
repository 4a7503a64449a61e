// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.api;

import java.util.Map;

/** The result of a web API call: success, error code, message and data. */
public class ApiResult {
    private boolean success = true;
    private String errorCode;
    private String message;
    private Object data;

    /** A result read from a map with the keys success, errorCode, message and data. */
    @SuppressWarnings("rawtypes")
    public static ApiResult fromMap(Map map) {
        ApiResult r = new ApiResult();
        if (map == null) {
            return r;
        }
        Object s = map.get("success");
        r.success = s == null || Boolean.parseBoolean(String.valueOf(s));
        r.errorCode = map.get("errorCode") == null ? null : String.valueOf(map.get("errorCode"));
        r.message = map.get("message") == null ? null : String.valueOf(map.get("message"));
        r.data = map.get("data");
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", errorCode=" + errorCode + ", message=" + message + ", data=" + data + "}";
    }
}
