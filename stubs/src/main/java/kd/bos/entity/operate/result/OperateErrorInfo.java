// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;

/** An error of an operation about one data entity. */
public class OperateErrorInfo extends OperateInfo {
    private ErrorCode errorCode;

    public OperateErrorInfo() {
        setLevel(ErrorLevel.Error);
    }

    public OperateErrorInfo(String title, ErrorLevel level, Object pkValue) {
        setTitle(title);
        setLevel(level);
        setPkValue(pkValue);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
