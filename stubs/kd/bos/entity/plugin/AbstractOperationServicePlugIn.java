/*
 * Stand-in of the host platform (kd.bos): the base of an operation's service plug-in. The host
 * hands it the operation's option and result, then calls, in order: beginOperationTransaction,
 * its own step for the operation, endOperationTransaction and, once the operation has committed,
 * afterExecuteOperationTransaction and onReturnOperation; on an exception, rollbackOperation.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractOperationServicePlugIn {

    private OperationResult operationResult;

    public void initialize(OperateOption option, OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void beginOperationTransaction(DynamicObject[] dataEntities) throws KDException {
    }

    public void endOperationTransaction(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) throws KDException {
    }

    public void rollbackOperation(DynamicObject[] dataEntities) throws KDException {
    }

    public void onReturnOperation(IOperationResult e) throws KDException {
    }
}
