// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** A message a validator added about one data entity. */
public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo(String title, ErrorLevel level, Object pkValue, String message) {
        super(title, level, pkValue);
        setMessage(message);
    }
}
