/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers: runs operations
 * through the host, on bills or ids. execOperate throws the operation's message when it fails;
 * execOperateWithoutThrow gives the failed result. The flag of the five-argument form makes the
 * operation commit on its own.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operationKey, String entityName, Object[] pkIds, OperateOption option) {
        return OperationEngine.executeOrThrow(operationKey, entityName, pkIds, option, false);
    }

    public static OperationResult execOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option, boolean commitsAlone) {
        return OperationEngine.executeOrThrow(operationKey, entityName, dataEntities, option, commitsAlone);
    }

    public static OperationResult execOperateWithoutThrow(String operationKey, String entityName, Object[] pkIds, OperateOption option) {
        return OperationEngine.execute(operationKey, entityName, pkIds, option, false);
    }
}
