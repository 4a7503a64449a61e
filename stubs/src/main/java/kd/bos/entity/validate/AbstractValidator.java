// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * A check an operation runs on its data entities before it acts: validate() adds messages; an
 * error-level message stops the operation.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private String operateType;
    private String operationName;
    private OperateOption option = OperateOption.create();
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    /** Fields the validator reads (they are loaded for it). */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    /** Sets what the operation runs the validator on. */
    public void initialize(String entityKey, String operateKey, String operateType, OperateOption option,
        ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.operationName = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        ValidationErrorInfo info = new ValidationErrorInfo(getClass().getSimpleName(), level,
            entity == null ? null : entity.getBillPkId(), message);
        if (entity != null) {
            info.setDataEntityIndex(entity.getDataEntityIndex());
            info.setRowIndex(entity.getRowIndex());
        }
        validateResult.addErrorInfo(info);
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Warning);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.FatalError);
    }
}
