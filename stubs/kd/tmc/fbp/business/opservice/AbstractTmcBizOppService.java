/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers: the base of the application's operation services. The host's
 * transaction steps run process (before the host's own step), beforeCommit (after it),
 * afterProcess (once committed) and handlerException (on failure). operationVariable holds the
 * operation's variables.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService extends AbstractOperationServicePlugIn {

    protected Map<String, String> operationVariable;

    @Override
    public void initialize(OperateOption option, OperationResult operationResult) {
        super.initialize(option, operationResult);
        operationVariable = new HashMap<>(option.getVariables());
    }

    /** The fields the service reads; the store's bills carry every field. */
    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "billstatus"));
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void beginOperationTransaction(DynamicObject[] dataEntities) throws KDException {
        process(dataEntities);
    }

    @Override
    public void endOperationTransaction(DynamicObject[] dataEntities) throws KDException {
        beforeCommit(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) throws KDException {
        afterProcess(dataEntities);
    }

    @Override
    public void rollbackOperation(DynamicObject[] dataEntities) throws KDException {
        handlerException(dataEntities);
    }
}
