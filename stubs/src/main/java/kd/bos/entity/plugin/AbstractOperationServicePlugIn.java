// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

/**
 * Base of the operation plug-ins. The operation service calls, in order: initialize,
 * onPreparePropertys, onAddValidators (then the validators run), beforeExecuteOperationTransaction,
 * beginOperationTransaction, endOperationTransaction, afterExecuteOperationTransaction
 * (rollbackOperation when the transaction fails).
 */
public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta;
    private OperateOption option = OperateOption.create();
    private OperationResult operationResult;

    /** Sets what the operation service runs the plug-in in. */
    public void bind(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option, OperationResult result) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.option = option;
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void initialize(InitOperationArgs e) {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
