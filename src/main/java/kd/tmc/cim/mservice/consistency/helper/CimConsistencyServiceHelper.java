/*
 * Queues a consistency record: once the current operation has committed, the named push runs for
 * the bill ids on the ifm entity, and its outcome goes to the record's callback.
 */
package kd.tmc.cim.mservice.consistency.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.host.OperationEngine;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class CimConsistencyServiceHelper {

    public static void asyncPush(CimConsistencyInfo info) {
        OperationEngine.afterCommit(() -> info.getCallback().onResult(info, TmcOperateServiceHelper.execOperateWithoutThrow(
                info.getServiceName(), info.getIfmEntityName(), info.getBillIds().toArray(), OperateOption.create())));
    }
}
