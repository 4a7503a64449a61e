// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** What the validators of an operation found. */
public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(String validatorKey, ValidateResult result) {
        validateErrors.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return validateErrors.stream().flatMap(r -> r.getAllErrorInfo().stream()).collect(Collectors.toList());
    }

    public boolean isSuccess() {
        return validateErrors.stream().allMatch(ValidateResult::isSuccess);
    }

    public int getErrorCount() {
        return getAllErrorInfo().size();
    }

    public String getMessage() {
        return getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
