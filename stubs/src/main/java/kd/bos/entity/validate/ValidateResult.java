// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** What one validator found. */
public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private String message;
    private Boolean success;

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> infos) {
        allErrorInfo.clear();
        allErrorInfo.addAll(infos);
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** No message at error level (unless set). */
    public boolean isSuccess() {
        if (success != null) {
            return success;
        }
        return allErrorInfo.stream().noneMatch(e -> e.getLevel() == ErrorLevel.Error || e.getLevel() == ErrorLevel.FatalError);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return allErrorInfo.toString();
    }
}
